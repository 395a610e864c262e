package dalbefen.Lib;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;

/** Main API for face recognition library */
public class RecognitionAPI {
    
    static {
        // This runs once when the class is first used. If the native library is missing, an
        // UnsatisfiedLinkError is thrown, and every native method below depends on this load.
        System.loadLibrary("VDFaceRecognition");
    }

    /** Action performed by face recognition library or module */
    public class Orientation {

        /** Detect image up */
        public final static int FACE_UP=1;
        /**  Detect image right */
        public final static int FACE_RIGHT=2;
        /**  Detect image down */
        public final static int FACE_DOWN=4;
        /**  Detect image left */
        public final static int FACE_LEFT=8;
        /**  Detect faces in all orientations */
        public final static int FACE_ALL_ORIENTATIONS=15;
    }

    /** Detected face orientation */
    public class FaceOrientation {
        /**  Frontal face */
        public final static int FACE_FRONTAL=0;
        /**  Face rotated to right */
        public final static int FACE_ROTATEDRIGHT=1;
        /**  Face rotated to left */
        public final static int FACE_ROTATEDLEFT=2;
        /**  Right profile */
        public final static int FACE_PROFILERIGHT=3; 
        /**  Left profile */
        public final static int FACE_PROFILELEFT=4;
        /**  Face not found */
        public final static int FACE_NOTFOUND=5;
    }
    
    /** See SDK manual for details, default values are optimized to recommended default operation. */
    public static class AdditionalDetectorOptions
    {
        /** search width of the face, best left to values 20-30 */
        public final static int SEARCH_WIDTH=0;
        /**  minimum face size in pixels (default 0 searches up to 20% of length of the smaller side of the input image) */
        public final static int MIN_FACE_SIZE_ABSOLUTE=1;
        /**  maximum face size in pixels (default 0 searches up to the length of the smaller side of the input image) */
        public final static int MAX_FACE_SIZE_ABSOLUTE=2;
        /** minimum face size compared to the smaller side of the input image (%) (default 0 searches up to the length of the smaller side of the input image) */
        public final static int MIN_FACE_SIZE_RELATIVE=3;
        /** maximum face size compared to the smaller side of the input image (%) (default 0 searches up to the length of the smaller side of the input image)) */
        public final static int MAX_FACE_SIZE_RELATIVE=4;
        /**  Determines rotation limits for tracking (not applicable for still operation mode)
             0: tilt + 15
             1: tilt + 20 (default)
             2: tilt + 35
             3: tilt +-180 (faces up size down only)
             4: no tracking, slower detection speed (slightly slower)
             5: no tracking, slightly faster detection speed (slightly faster)
             Note: When not tracking the FaceInfo.recognitionConfidence gives always constant value 0
          */
        public final static int TRACK_RANGE=6;
        /**  Tracker input parameter: 0-secs per measurement, 1-secs per measurement, 3-secs per measurement (recommended: 0)*/
        public final static int TRACKER_SPEED=7;
        /**  Tracker initialization parameter: 0-high, 1-medium, 2-low (default 1)*/
        public final static int RECOGNITION_SPEED=8;
        /**  Hiding time (ms) of tracked face in Still-mode (default 0)*/
        public final static int HIDDEN_TIME=9;
        /**  Defines face rectangle smoothing, 0: oscillation 1: some jump 2: maximum jump (default 1)*/
        public final static int FACE_RECT_SMOOTHING=10;
        /**  if true the search is ended once a face is found (default false)*/
        public final static int EARLY_TERMINATION=11;
        /**  Allows to adjust face detector to survey face from background and therefore make use of faces that are parts of bigger/clearer face contour. (default 0)*/
        public final static int BACKGROUND_MEASUREMENTS=12;
        /**  Allows to limit the number of faces detected (default 3)*/
        public final static int MAX_NUMBER_OF_FACES=13;
        /**  Allows to set the minimum confidence level for accepting a face (default 6)*/
        public final static int MIN_FACE_CONFIDENCE=14;
    }
    
    /** Flags telling which measurements should be executed*/
    public class Measurements
    {
        /** Do not run any measurements.*/
        public final static int NONE                    = 0x00000;
        /** Run smile detection. */
        public final static int SMILE                   = 0x00002;   
        /** Run fast smile detection. */
        public final static int SMILE_FAST              = 0x00001;
        /** Run gender classification. */
        public final static int GENDER                  = 0x00004;
        /** Run blink detection. */
        public final static int BLINK                   = 0x00020;
        /** Run liveness detection. */
        public final static int LIVENESS                = 0x00160;   
        /** Run stillness detection. */
        public final static int STILLNESS               = 0x00040;   
        /** Run age estimation. */
        public final static int AGE                     = 0x00008;
        /** Recognize the face. */
        public final static int RECOGNIZE               = 0x00010;
        /** Find facial feature locations. */
        public final static int FACE_FEATURE_LOCATIONS  = 0x00100;
        /** Find facial feature locations and locations of the chin contour and eyebrows. */
        public final static int FACE_FEATURE_LOCATIONS_FULL = 0x00500;
        /** Find minimal facial feature locations, e.g., eyes. */
        public final static int FACE_FEATURE_LOCATIONS_FAST = 0x00200;
        /** Run all measurements */
        public final static int ALL               = 0x0FFFF;
    }
    
    /** Basis image format */
    public enum ImageType
    {
        /** Raw grayscale image: 0-255 gray value top-left to bottom right corner */
        RAWGRAY(1),
        /** image in its native Android format with two bytes per pixel*/
        RGB565(3),
        /** image in its native Android format with four bytes per pixel*/
        ARGB8888(5),
        /** JPEG image*/
        JPEG(7);

        /**
         * This is the code passed to the library on initialize, not the ordinal: RAWGRAY is 1, not
         * 0.
         */
        private final int value;

        /** Set value to image format */
        private ImageType(int value) {
            this.value = value;
        } 

        /** Get image format value */
        public int getValue() {
            return value;
        }
    }

    /** Detection mode */
    public enum DetectionMode
    {
        /** Detect faces in single image */
        STILL(0),
        /** Detect faces in video image, utilises tracking, ignores enrolled faces*/
        VIDEO(1);

        /**
         * initialize passes this value as the mode. Here it equals the ordinal, but only
         * getValue() is used.
         */
        private final int value;

        /** Set value for detection mode */
        private DetectionMode(int value) {
            this.value = value;
        } 

        /** Get value of detection mode */
        public int getValue() {
            return value;
        }
    }

    /** States of Face Recognition library initialization */
    public enum InitState
    {
        /** Initialization succeeded */
        OK(0),
        /** Initialization failed */
        FAILED(1);

        /**
         * Results are mapped with values()[state], which uses the ordinal, not this value. OK must
         * stay first and FAILED second, and a result outside 0-1 throws
         * ArrayIndexOutOfBoundsException.
         */
        private final int value;

        /** Set value for initialization status */
        private InitState(int value) {
            this.value = value;
        }

        /** Get value of initialization status */
        public int getState() {
            return value;
        }
    }

    /** States of Face Recognition library release */
    public enum ReleaseState
    {
        /** Release succeeded */
        OK(0),
        /** Release failed */
        FAILED(1);

        /**
         * This is mapped by ordinal like InitState, so the constant order must match the library's
         * 0 and 1.
         */
        private final int value;

        /** Set value for release status */
        private ReleaseState(int value) {
            this.value = value;
        }

        /** Get value of release status */
        public int getState() {
            return value;
        }
    }

    /** States of Face Recognition library enrollment */
    public enum EnrollState
    {
        /** Enrollment succeeded, there is no reason to enroll a new face as enrolling one face is enough*/
        DONE(0),
        /** User is moving too much, wait until user holds still*/
        KEEP_STILL(1),
        /** No face present, ask user to face the camera */
        NO_FACE(2),
        /** More than one face is present, for more help read the docs */
        TOO_MANY_FACES(3),
        /** The relevant facial features are not visible, ask user to look at the camera */
        NO_LANDMARKS(4),
        /** Enrollment error */
        ERROR(5);

        /**
         * This is mapped by ordinal in every enrollFace overload. The six constants must stay in
         * 0-5 order, and a result outside that range throws.
         */
        private final int value;

        /** Set value for enrollment status */
        private EnrollState(int value) {
            this.value = value;
        }

        /** Get value of enrollment status */
        public int getState() {
            return value;
        }
    }

    /** States of Face Recognition library reset process */
    public enum ResetState
    {
        /** Recognition database reset succeeded*/
        OK(0),
        /** Recognition database reset failed. */
        FAILED(1);

        /**
         * This is mapped by ordinal in resetDatabase, deleteFace and both deletePerson overloads.
         */
        private final int value;

        /** Set value for reset status */
        private ResetState(int value) {
            this.value = value;
        }

        /** Get value of reset status */
        public int getState() {
            return value;
        }
    }

    /** returns the version number of face recognition library
     * 
     * @return Version information as string.
     */
    public static String getVersion()
    {
        return u();
    }
    
    /** initialize the face recognition library
     * 
     * @param par Parameters needed to initialize the face recognition library
     */
    public static InitState initialize(Parameters par) {
        // Only zero is rejected here; negative sizes are passed through to the library.
        if(par.imageWidth==0 || par.imageHeight==0)
            return InitState.FAILED;
        
        int state=a(par.imageWidth,par.imageHeight,par.databaseLocation,par.detectionMode.getValue(),par.imageType.getValue(),par.ageGenderClassifier,par.appContext);
        // The native result is used as an array index, so it must be 0 or 1.
        return InitState.values()[state];
    }

    /** Free allocated resources */
    public static ReleaseState release()   {    
        // Both native calls always run, in this order. Only the return of b decides the state, and
        // bb's return value is ignored.
        bb();
        int state=b();
        return ReleaseState.values()[state];
    }
    
    /** Analyses image for faces and returns the required face information based on detectionOptions. This function does not track faces 
     * between frames (no benefit for single image).
     * 
     * @param data the image to be analysed   
     * @param rotation face orientation to be searched, use Orientation class for possible values
     * @param detectionOptions fields to include in the FaceInfo objects, use Measurements class for possible values
     * 
     * @return ArrayList<FaceInfo> with one item per face detected
     * @see Orientation
     * @see Measurements
     *  */
    public static ArrayList<FaceInfo> analyzeFaces (byte[] data, int rotation, int detectionOptions)
    {
        ArrayList<FaceInfo> infoList = new ArrayList<FaceInfo>();

        // detectionOptions is a bitmask of Measurements flags. For example, LIVENESS 0x160 already
        // includes BLINK 0x20, STILLNESS 0x40 and FACE_FEATURE_LOCATIONS 0x100, and
        // FACE_ALL_ORIENTATIONS 15 is 1 | 2 | 4 | 8.
        int nbrOfFaces=d(data,rotation,detectionOptions);

        // Faces are fetched by index 0 to count - 1 only after d has returned. A count of zero or
        // less gives an empty list.
        for (int i = 0; i < nbrOfFaces; i++) {
            FaceInfo info = getFaceInfo(i);
            infoList.add(info);
        }

        return infoList;
    }
    
    /** Analyses image for faces and returns the required face information based on detectionOptions. This function does not track faces 
     * between frames (no benefit for single image).
     * 
     * @param bitmap the image to be analysed   
     * @param rotation face orientation to be searched, use Orientation class for possible values
     * @param detectionOptions fields to include in the FaceInfo objects, use Measurements class for possible values
     * 
     * @return ArrayList<FaceInfo> with one item per face detected
     * @see Orientation
     * @see Measurements
     *  */
    public static ArrayList<FaceInfo> analyzeFaces (Bitmap bitmap, int rotation, int detectionOptions)
    {
        ArrayList<FaceInfo> infoList = new ArrayList<FaceInfo>(); 

        int nbrOfFaces=ddd(bitmap,rotation,detectionOptions);

        for (int i = 0; i < nbrOfFaces; i++) {
            FaceInfo info = getFaceInfo(i);
            infoList.add(info);
        }

        return infoList;
    }
 
    
    /** analyses image for a single face and returns all information about the face
     * 
     * @param data image data
     * @param rotation face orientation to be searched, use Orientation class for possible values
     * @param rect area corresponding the face
     * @param featureValidity required validity of face features in FaceInfo.faceFeaturesValid
     * @param detectionOptions fields to include in the FaceInfo objects, use Measurements class for possible values
     * @see Orientation
     * @see Measurements
     * @return FaceInfo of found face
     *
     */
    public static FaceInfo analyzeFace (byte[] data, int rotation, Rect rect, int featureValidity, int detectionOptions)
    {
        // rect must be non-null. Its width() and height() are right - left and bottom - top, so an
        // inverted rect gives negative sizes.
        int[] imgInfoArray = dd(data,rotation,rect.left,rect.top,rect.width(),rect.height(),featureValidity,detectionOptions);
        // The name is always read at index 0, regardless of rect.
        String  name=i(0);
        // A null array from the library still yields a FaceInfo, filled with defaults and
        // recognitionConfidence -1.
        return new FaceInfo(imgInfoArray,name);
    }
  
    /** analyses image for a single face and returns all information about the face
     * 
     * @param bitmap image data
     * @param rotation face orientation to be searched, use Orientation class for possible values
     * @param rect area corresponding the face
     * @param featureValidity required validity of face features in FaceInfo.faceFeaturesValid
     * @param detectionOptions fields to include in the FaceInfo objects, use Measurements class for possible values
     * @see Orientation
     * @see Measurements
     * @return FaceInfo of found face
     * */
    public static FaceInfo analyzeFace (Bitmap bitmap, int rotation, Rect rect, int featureValidity, int detectionOptions)
    {
        int[] imgInfoArray = dddd(bitmap,rotation,rect.left,rect.top,rect.width(),rect.height(),featureValidity,detectionOptions);

        // As with the byte[] overload, the name comes from index 0.
        String  name = i(0);
        return new FaceInfo(imgInfoArray,name);
    }

    /** Analyzes an image for faces (Single Image mode) and keeps only sufficiently reliable faces.
     * 
     * @param data image to be analyzed  
     * @param rotation face orientation to be searched, 0 searches the default orientation, use Orientation class for possible values
     * @param detectionOptions fields to include in the FaceInfo objects, use Measurements class for possible values
     * @param range minimum face detection reliability of an accepted face
     * @param featureValidity face detection reliability that accepts a face without valid features
     *
     * @return ArrayList<FaceInfo> with one item per accepted face
     * @see Orientation
     * @see Measurements
     *  */
    public static ArrayList<FaceInfo> analyzeFaces (byte[] data, int rotation, int detectionOptions, int range, int featureValidity)
    {
       ArrayList<FaceInfo> infoList = new ArrayList<FaceInfo>();
       
       //Select appropriate format for Face detector
       if(rotation==0)
           rotation=256;

       int nbrOfFaces=d(data,rotation,detectionOptions);
       

       for (int i = 0; i < nbrOfFaces; i++) {
          FaceInfo info = getFaceInfo(i);
          // A face must reach range, and then either have valid features with a rectangle at least
          // 40 pixels wide or reach featureValidity. For example, with range 5 and featureValidity
          // 8, reliability 6 with valid features and width 50 is kept, reliability 6 without valid
          // features is dropped, and reliability 9 is always kept.
          if(info.faceDetReliability>=range)
            if((info.faceFeaturesValid==1 && info.faceRect.width()>=40) || info.faceDetReliability>=featureValidity)
                infoList.add (info);
        }
        return infoList;
    }


    /** Analyzes an image for faces (Single Image mode) and keeps only sufficiently reliable faces.
     * 
     * @param bitmap image to be analyzed  
     * @param rotation face orientation to be searched, 0 searches the default orientation, use Orientation class for possible values
     * @param detectionOptions fields to include in the FaceInfo objects, use Measurements class for possible values
     * @param range minimum face detection reliability of an accepted face
     * @param featureValidity face detection reliability that accepts a face without valid features
     *
     * @return ArrayList<FaceInfo> with one item per accepted face
     * @see Orientation
     * @see Measurements
     *  */

    public static ArrayList<FaceInfo> analyzeFaces (Bitmap bitmap, int rotation, int detectionOptions, int range, int featureValidity)
    {
        final ArrayList<FaceInfo> infoList = new ArrayList<FaceInfo>();

        //Select appropriate format for Face detector
        if(rotation==0)
        	rotation=256;

        int nbrOfFaces=ddd(bitmap,rotation,detectionOptions);

        for (int i = 0; i < nbrOfFaces; i++) {
           FaceInfo info = getFaceInfo(i);
           // This is the same two-stage acceptance filter as the byte[] overload.
           if(info.faceDetReliability>=range)
             if((info.faceFeaturesValid==1 && info.faceRect.width()>=40) || info.faceDetReliability>=featureValidity)
                 infoList.add (info);
        }
        
        return infoList;
    }

       
    /** Sets an option of the face recognition library.
     * 
     * @param id		option id
     * @param value 	option value
     * @return 		result returned by the library
     *  */
    public static int setFaceRecognitionAPIOptions(int id, int value) {
        return j(id,value);
    }

    /**  Run face enrol with still image. For Face Recoginition legacy function
     * 
     * @param data Image data
     * @return return status corresponding enrollment
     * Enrollment is successful only when EnrollState.DONE is returned.
     * In case of EnrollState.NO_FACE, EnrollState.KEEP_STILL, and EnrollState.NO_LANDMARKS the user should be prompted to try enrollment again.
     * @see EnrollState
     */
    public static EnrollState enrollFace (byte[] data)
    {
        // When no orientation is given, -1 is passed in its place.
        int state=c(data,-1);
        return EnrollState.values()[state];
       
    }

    /**  Run face enrol with still image. For Face Recoginition legacy function
     * 
     * @param data Image data
     * @param orientation Orientation of the image
     * @return return status corresponding enrollment
     * Enrollment is successful only when EnrollState.DONE is returned.
     * In case of EnrollState.NO_FACE, EnrollState.KEEP_STILL, and EnrollState.NO_LANDMARKS the user should be prompted to try enrollment again.
     * @see EnrollState
     */
    public static EnrollState enrollFace (byte[] data, int orientation)
    {
        int state=c(data,orientation);
        return EnrollState.values()[state];
    }

    /**  Run face enrol with still image. For Face Recoginition legacy function
     * 
     * @param data		image data
     * @param rect		area corresponding to the face
     * @param rotation		face orientation to be used in measurement
     * @param featureValidity required validity of face features in FaceInfo.faceFeaturesValid
     * @return return status corresponding enrollment
     * Enrollment is successful only when EnrollState.DONE is returned.
     * In case of EnrollState.NO_FACE, EnrollState.KEEP_STILL, and EnrollState.NO_LANDMARKS the user should be prompted to try enrollment again.
     * @see EnrollState
     */
    public static EnrollState enrollFace (byte[] data, Rect rect, int rotation, int featureValidity)
    {
        // rect must be non-null; its width and height are derived as right - left and bottom -
        // top.
        int state=cc(data,rect.left,rect.top, rect.width(),rect.height(),rotation,featureValidity);
        return EnrollState.values()[state];
    }

    /**  Run face enrol with still image. For Face Recoginition legacy function
     * 
     * @param pix		image data
     * @param rect		area corresponding to the face
     * @param rotation		face orientation to be used in measurement
     * @param featureValidity required validity of face features in FaceInfo.faceFeaturesValid
     * @return return status corresponding enrollment
     * Enrollment is successful only when EnrollState.DONE is returned.
     * In case of EnrollState.NO_FACE, EnrollState.KEEP_STILL, and EnrollState.NO_LANDMARKS the user should be prompted to try enrollment again.
     * @see EnrollState
     */
    public static EnrollState enrollFace(Bitmap pix, Rect rect, int rotation, int featureValidity)
    {
        int state=ccc(pix,rect.left,rect.top, rect.width(),rect.height(),rotation,featureValidity);
        return EnrollState.values()[state];
    }

    /**
     * Saves new faces into database. Must be called after successful enrolment(s) or to delete saved faces. For Face Recoginition legacy function
     *
     * @param name name of the person to be saved into database
     * @return number of people enrolled
     * 
     */
    public static int finalizeEnroll(String name)    {
        // Enrollment results are committed under the given name only through this call.
        return h(name);
    }

    /**  Deletes complete database. For Face Recoginition legacy function    */
    public static ResetState resetDatabase()
    {
        // resetDatabase and deleteFace share the same native call, with -1 meaning the whole
        // database, so deleteFace(-1) makes exactly this call.
        int r=e(-1);
        return ResetState.values()[r];
    }

    /** Deletes the templates which are used for face recognition from database. For Face Recoginition legacy function
    * 
    * @param index index to be removed
    */
    public static ResetState deleteFace(int index)
    {
        int r=e(index);
        return ResetState.values()[r];
    }

    /** Deletes all faces that belong to the same person. For Face Recoginition legacy function
     * 
     * @param index index of one of person's faces
     * @return reset state
     */
    public static ResetState deletePerson(int index)
    {
        int r=v(index);
        return ResetState.values()[r];
    }    

    /** Deletes all faces that belong to the same person. For Face Recoginition legacy function
     * 
     * @param name of a person who's faces are deleted 
     * @return reset state
     */
    public static ResetState deletePerson(String name)
    {
        int r=vv(name);
        return ResetState.values()[r];
    }

    /** Changes name of all faces that belong to the same person. For Face Recoginition legacy function
     * 
     * @param oldname current name of the person
     * @param newname Name that replaces the old name
     */
    public static int changePersonName(String oldname, String newname)
    {
        return vvv(oldname, newname);
    }

    /** Gets number of images in the database */
    public static int getNbrOfDBItems()
    {
        return f();
    }
    
    /** Gets number of recognisable persons in the database */
    public static int getNbrOfPersons()
    {
        return s();
    }

    /** Gets number of faces for a person in the database 
     * @param name Name of the person
     */
    public static int getNbrOfFacesForPerson(String name)
    {
        return t(name);
    }

    /**
     * Parses a FaceInfo corresponding to a Face  
     * @param index	index corresponding the wanted face, get information from face recognition actions
     */
    public static FaceInfo getFaceInfo(int index)
    {
        // The array and the name are fetched separately with the same index.
        int[] imgInfoArray = g(index);
        String name = i(index);
        return new FaceInfo(imgInfoArray, name);
    }
    
 
    /** Returns templates used in face recognition modules of the face 
     * 
     * @param name name of a person
     * @return byte[] array of templates
     * 
     * @see RecognitionAPIExtended.getFaceTemplate() */

    public static byte[] getFaceTemplatesOfPerson(String name)
    {
       return xx(name);
    }

    /** Adds a single face into database for face recognition
     * (information is accessed from public functions of face recognition library) 
     * 
     * 
     * @param 	name Name to be set for the face
     * @param 	data Templates used in face recognition modules corresponding to one face
     * @return 	the index of the added face template (Returns -1 when template is not added to db) 
     * @see Orientation*/
    public static int addFaceTemplatesOfPerson(String name, byte[] data)
    {
       // data must be non-null because its length is read here and passed alongside it.
       return xxx(name, data, data.length);
    }

    /**
     * These natives are bound to the library loaded in the static block. They are protected so
     * RecognitionAPIExtended can call them directly.
     */
    protected native static int a(int imageWidth, int imageHeight, String dbLocation, int mode, int format, String classifier, Object appContext);

    protected native static int aa(Bitmap pix, int rotation);
    protected native static int b();
    protected native static int bb();

    protected native static int c(byte[] imgData, int rotation);
    protected native static int cc(byte[] imgData, int x, int y, int w, int h, int rotation, int additionaloptions);
    protected native static int ccc(Bitmap pix, int left, int top, int w, int h, int rotation, int additionaloptions);
    protected native static int cccc(byte[] data, String name, int faceRot);
    
    protected native static int d(byte[] imgData, int rotation, int additionaloptions);
    protected native static int[] dd(byte[] imgData, int rotation, int x, int y, int w, int h, int featureValidity, int additionaloptions);

    protected native static int ddd(Bitmap pix, int rotation, int additionaloptions);
    protected native static int[] dddd(Bitmap pix, int rotation, int x, int y, int w, int h, int featureValidity, int additionaloptions);
    protected native static int ddddd(int rotation, int additionaloptions);

    protected native static int e(int index);
    protected native static int f();
    protected native static int ff(byte[] imgData, int rotation);

    protected native static int[] g(int index);
    protected native static int h(String name);
    protected native static String i(int facenumber);

    protected native static int j(int option, int optionvalue);
    protected native static int k(int option1, int option2);
    protected native static void l();
    protected native static int m(byte[] data, byte[] roi, int x, int y, int w, int h, int nrofChannels, int options, int enhance, int threshold, int x2, int y2);
    protected native static void n(int[] intArray, byte[] image, int size);
    protected native static int nativeExport(String dbLocation);
    protected native static int o(int option, int activate, int value);

    protected native static int p(byte[] frame, byte[] frameRoi, int w, int h, int option, int activate);
    protected native static byte[] qq(byte[] data, int x, int y, int w, int h, int w2, int h2, int format);
    protected native static byte[] qqq(byte[] data);
    protected native static byte[] qqqq(byte[] data, int x, int y, int w, int h);
    protected native static int qqqqq(Bitmap pix, int x, int y, int w, int h, int w2, int h2, int option);
    protected native static byte[] rr(byte[] template, int templateLen);

    protected native static int s();
    protected native static int t(String name);

    protected native static String u();    

    protected native static int v(int index);
    protected native static int vv(String name);
    protected native static int vvv(String name, String newname);

    protected native static int x();
    protected native static int y();    
    
    protected native static byte[] xx(String name);
    protected native static int xxx(String name, byte[] data, int length);

    protected native static byte[] z(Bitmap pix, int left, int top, int w, int h, int rotation, int optionFlags);
    protected native static String[] zz(byte[] templates);
    protected native static byte[] zzz(int left, int top, int w, int h, int rotation, int optionFlags);       
    protected native static int zzzz(byte[] template1, byte[] template2);
   
}
