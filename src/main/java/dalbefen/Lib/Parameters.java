package dalbefen.Lib;

import android.content.Context;

/** Parameters needed to initialize the face recognition library */
public class Parameters {
    /** application context */
    public Context appContext;
    /** image width */
    public int imageWidth;
    /** image height */
    public int imageHeight;
    /** image type */
    public RecognitionAPI.ImageType imageType;
    /** database location */
    public String databaseLocation;
    /** detection mode; still or video */
    public RecognitionAPI.DetectionMode detectionMode;
    /** Optional name for the age and gender classifier. */
    public String ageGenderClassifier;

    /** basic constructor, remember to define imageWidth and imageHeight
     * @param appContext application context */
    public Parameters(Context appContext)
    {
        // appContext must be non-null because getFilesDir is called on it below.
        this.appContext=appContext;
        // Zero width and height make RecognitionAPI.initialize return FAILED without calling the
        // library, so the caller must set both.
        imageWidth = 0;
        imageHeight = 0;

        imageType=RecognitionAPI.ImageType.RAWGRAY;
        // The default database file is database.db in the app's private files directory.
        databaseLocation=appContext.getFilesDir()+"/database.db";
        detectionMode= RecognitionAPI.DetectionMode.VIDEO;
        ageGenderClassifier = null;
    }
}
