package dalbefen.Lib;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

/** Face information for a single face */
public class FaceInfo {
    
    /** X coordinate of the face rectangle */
    public int xmin;

    /** Y coordinate of the face rectangle */
    public int ymin;

    /** X coordinate of the right-bottom corner of the face rectangle */
    public int xmax;
    
    /** Y coordinate of the right-bottom corner of the face rectangle */
    public int ymax;

    /** rectangle describing the face */
    public Rect faceRect;

    /** Reliability of the face recognition */
    public int recognitionConfidence; 

    /** Reliability of the face detection */
    public int faceDetReliability;

    /** Gender classifier value */
    public int gender;

    /** Estimated age */
    public int age;

    /** Indicates how many blinks the user has completed */
    public int blink;

    /** Indicates how much the user is smiling */
    public int smile;
    
    /** Tracking id */
    public int trackingId;

    /** Tracking time (number of frames) */
    public int trackingTime;
    
    /** Measurement time (number of frames) */
    public int measurementTime;
    
    /** Face orientation. For possible values @see FaceOrientation
     * @see RecognitionAPI
     * @see FaceOrientation */
    public int faceOrientation;

    /** Image orientation. For possible values @see FaceOrientation
     * @see RecognitionAPI
     * @see FaceOrientation */
    public int imageOrientation;

    /** Left eye */
    public Point leftEye;

    /** Right eye */
    public Point rightEye;

    /** Nose */
    public Point nose;

    /** Mouth */
    public Point mouth;

    /** Facial features are valid. */
    public int faceFeaturesValid;

    /** Center point of the face*/
    public Point center;

    /** name of the person */
    public String name;

    /** Landmark locations (_FACE_FEATURE_LOCATIONS) or locations of the chin contour and eyebrows (_FACE_FEATURE_LOCATIONS_FULL)*/
    public ArrayList<Point> landmarks;


    /** Returns a FaceInfo object based on a vector of info given by JNI
     *
     * @param vector    Array containing all the data
     * @param jdbName   Name of the person
     */
    public FaceInfo(int[] vector, String jdbName)
    {
        // copy information from the vector
        if (vector != null)
        {
            // The vector layout is fixed: 0-3 the rectangle corners, 4-14 the scalar fields in
            // declaration order, 15-22 the eye, nose and mouth points as x,y pairs, 23
            // faceFeaturesValid, and 24-25 the center. Any shorter non-null array throws
            // ArrayIndexOutOfBoundsException.
            xmin				= vector[0];
            ymin				= vector[1]; 
            xmax				= vector[2]; 
            ymax				= vector[3]; 
            // Rect takes (left, top, right, bottom), so xmax and ymax are edges, not sizes. For
            // example, xmin 10 and xmax 90 give faceRect.width() 80.
            faceRect		    	= new Rect(xmin,ymin,xmax,ymax);
            recognitionConfidence = vector[4]; 
            faceDetReliability	= vector[5]; 
            gender				= vector[6]; 
            age					= vector[7]; 
            blink				= vector[8];
            smile				= vector[9];
            trackingId          = vector[10];
            trackingTime		= vector[11];
            measurementTime		= vector[12];
            faceOrientation     = vector[13];
            imageOrientation  	= vector[14];
            int lex				= vector[15]; 
            int ley				= vector[16];
            leftEye			    = new Point(lex,ley);            
            int rex				= vector[17];
            int rey				= vector[18];
            rightEye		   	= new Point(rex,rey);            
            int nx				= vector[19];
            int ny				= vector[20];
            nose			   	= new Point(nx,ny);            
            int mx				= vector[21];
            int my				= vector[22];
            mouth			   	= new Point(mx,my);
            faceFeaturesValid	= vector[23];          
            int cx				= vector[24];
            int cy				= vector[25];
            center		   		= new Point(cx,cy); 

            name					= jdbName;

            // The list is always non-null, even when no landmarks follow, so callers can check
            // size() without a null test.
            landmarks = new ArrayList<Point>();
            // Landmarks are located from offset 26, two values (x, y) per landmark
            if (vector.length > 26)
            {
                // Any vector longer than 26 must hold all 76 landmarks, that is 26 + 76 * 2 = 178
                // values. A length between 27 and 177 throws partway through the loop.
                for (int i = 0; i < 76; i++)
                {
                    // Landmark i sits at 26 + 2i for x and 27 + 2i for y. For example, landmark 3
                    // reads indexes 32 and 33.
                    int tx = vector[26 + i * 2];
                    int ty = vector[26 + i * 2 + 1];

                    Point pt = new Point();
                    pt.x=tx;
                    pt.y=ty;
                    landmarks.add(pt);
                }
            }
        }
        else
        {
            // Initialize with default values
            xmin = 0;
            // With a null vector every coordinate and point is zero and faceFeaturesValid keeps
            // its default of 0.
            ymin = 0;
            xmax = 0;
            ymax = 0;
            this.faceRect = new Rect(xmin, ymin, xmax, ymax);
            // -1 here differs from the no-argument constructor, where recognitionConfidence stays
            // 0.
            this.recognitionConfidence = -1;
            this.faceDetReliability = 0;
            this.gender = 0;
            this.age = 0;
            this.blink = 0;
            this.smile = 0;
            this.trackingId = 0;
            this.trackingTime = 0;
            this.measurementTime = 0;
            this.faceOrientation = 0;
            this.imageOrientation = 0;
            this.leftEye = new Point(0, 0);
            this.rightEye = new Point(0, 0);
            this.nose = new Point(0, 0);
            this.mouth = new Point(0, 0);
            this.center = new Point(0, 0);
            this.name = jdbName;
            this.landmarks = new ArrayList<Point>();
        }
    }

    /** Returns a FaceInfo object without any information */
    public FaceInfo()
    {
        // Every object field is set so toIntArray and callers can read the points and faceRect
        // without null checks. All int fields keep Java's default of 0, and name stays null.
        this.faceRect = new Rect(0, 0, 0, 0);
        this.leftEye = new Point(0, 0);
        this.rightEye = new Point(0, 0);
        this.nose = new Point(0, 0);
        this.mouth = new Point(0, 0);
        this.center = new Point(0, 0);
        this.landmarks = new ArrayList<Point>();
    }
    
    /**
     * 
     * @return an array of ints containing the encoded information.
     */
    public int[] toIntArray()
    {
        // This is the inverse of the array constructor. name and faceRect are not encoded; the
        // rectangle is written from xmin..ymax only, so changes made through faceRect alone are
        // lost.
        int vector[] = null;
        // Landmarks are written only when there are exactly 76 of them (178 = 26 + 76 * 2). Any
        // other count yields the 26-value form and drops them all.
        if (landmarks != null && landmarks.size() == 76) {
            vector = new int[178];
        }
        else {
            vector = new int[26];
        }
            
        vector[0] 	= xmin				;
        vector[1] 	= ymin				;
        vector[2] 	= xmax				;
        vector[3] 	= ymax				;
        vector[4] 	= recognitionConfidence  	;
        vector[5] 	= faceDetReliability	;
        vector[6] 	= gender				;
        vector[7] 	= age				;
        vector[8] 	= blink				;
        vector[9] 	= smile				;
        vector[10]  = trackingId;
        vector[11] 	= trackingTime		;
        vector[12] 	= measurementTime		;
        vector[13] 	= faceOrientation	;
        vector[14] 	= imageOrientation	;
        // leftEye, rightEye, nose, mouth and center must be non-null here. Both constructors set
        // them, but a caller that assigns null gets a NullPointerException.
        vector[15] 	= leftEye.x			;
        vector[16] 	= leftEye.y			;
        
        vector[17] 	= rightEye.x			;
        vector[18] 	= rightEye.y			;
        
        vector[19] 	= nose.x			;
        vector[20] 	= nose.y			;
        
        vector[21] 	= mouth.x   		;
        vector[22] 	= mouth.y			;
        
        vector[23] 	= faceFeaturesValid  ;
        vector[24] 	= center.x			;
        vector[25] 	= center.y			;

        if (landmarks != null && landmarks.size() == 76) {
            for (int i = 0; i<76; i++) {
                vector[26+i*2]  = landmarks.get(i).x;
                vector[26+i*2+1]  = landmarks.get(i).y;
            }
        }
        
        return vector;
    }

    /** Parses an array of int into FaceInfo objects.
     * 
     * @param imgInfo an array of ints containing the encoded information, the first value is the number of faces.
     *  
     * @return a vector of FaceInfos initialised with the information from the array.
     */
    public static ArrayList<FaceInfo> getInfos (int[] imgInfo)
    {
        // imgInfo must be non-null with at least one element. imgInfo[0] is read outside the try,
        // so a null or empty array throws rather than returning an empty list.
        ArrayList<FaceInfo> infoList = new ArrayList<FaceInfo>();

        //Get the number of faces
        int nbrOfImages = imgInfo[0];

        try {
            // This chooses the 178-value layout when the array is longer than count * 26 + 1. For
            // example, 2 faces take that path only with more than 53 values. The faces follow the
            // count, so face i starts at 1 + i * (its size).
            if (imgInfo.length > nbrOfImages*26+1) {
                for (int i = 0; i < nbrOfImages; i++) {
                    int[] info = new int[178];

                    for (int j = 0; j < info.length; j++) {
                        info[j] = imgInfo[1 + i * 178 + j];
                    }

                    // Parsed faces get an empty name rather than null.
                    infoList.add(new FaceInfo(info, ""));
                }
            }
            else {
                for (int i = 0; i < nbrOfImages; i++) {
                int[] info = new int[26];

                    for (int j = 0; j < info.length; j++) {
                        info[j] = imgInfo[1 + i * 26 + j];
                    }

                    infoList.add(new FaceInfo(info, ""));
                }
            }
        }
        // Malformed input: return the faces parsed so far
        catch(Exception e)
        {
          //do nothing
        }

        // A count of zero or less returns an empty list.
        return infoList;
    }
}
