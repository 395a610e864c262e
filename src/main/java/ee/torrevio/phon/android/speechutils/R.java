package ee.torrevio.phon.android.speechutils;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int fade_inout_inf = 2130771999;

        private anim() {
        }
    }

    public static final class color {
        public static final int buttonFocused1 = 2131099694;
        public static final int buttonFocused2 = 2131099695;
        public static final int buttonNormal1 = 2131099696;
        public static final int buttonNormal2 = 2131099697;
        public static final int buttonPressed1 = 2131099698;
        public static final int buttonPressed2 = 2131099699;
        public static final int buttonRecordingNormal1 = 2131099700;
        public static final int buttonRecordingNormal2 = 2131099701;
        public static final int buttonStroke = 2131099702;
        public static final int buttonTranscribingNormal1 = 2131099703;
        public static final int buttonTranscribingNormal2 = 2131099704;
        public static final int buttonWaiting = 2131099705;
        public static final int very_transparent = 2131100479;
        public static final int white = 2131100490;

        private color() {
        }
    }

    public static final class drawable {
        public static final int button_mic = 2131230858;
        public static final int button_mic_recording_0 = 2131230859;
        public static final int button_mic_recording_1 = 2131230860;
        public static final int button_mic_recording_2 = 2131230861;
        public static final int button_mic_recording_3 = 2131230862;
        public static final int button_mic_transcribing = 2131230863;
        public static final int button_mic_waiting = 2131230864;
        public static final int ic_service = 2131231012;
        public static final int ic_voice_search_api_material = 2131231013;

        private drawable() {
        }
    }

    public static final class raw {
        public static final int audiocue1_start_listening = 2131886080;
        public static final int audiocue1_stop_listening = 2131886081;
        public static final int error = 2131886083;
        public static final int explore_begin = 2131886084;
        public static final int explore_end = 2131886085;

        private raw() {
        }
    }

    public static final class string {
        public static final int errorFailedLaunchIntent = 2131951695;
        public static final int errorResultAudioError = 2131951696;
        public static final int errorResultCanceled = 2131951697;
        public static final int errorResultClientError = 2131951698;
        public static final int errorResultNetworkError = 2131951699;
        public static final int errorResultNoMatch = 2131951700;
        public static final int errorResultServerError = 2131951701;
        public static final int errorTtsInitError = 2131951702;
        public static final int errorTtsLangNotAvailable = 2131951703;
        public static final int keyClipboardMap = 2131951781;
        public static final int keyClipboardName = 2131951782;

        private string() {
        }
    }
}
