package dalbefen.Lib;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * This extends RecognitionAPI only to reuse its enums, getFaceInfo and the protected native
 * methods. All members are static.
 */
public class RecognitionAPIExtended extends RecognitionAPI
{
    /** Enhancement status */
    public enum EnhanceState
    {
        /** Enhance OK */
        OK(0),
        /** Enhance failed */
        FAILED(1);

        private final int value;

        private EnhanceState(int value) {
            this.value = value;
        }

        /** Get value of enhance state */
        public int getState() {
            return value;
        }
    }
    
    /** initialize the face recognition library
     * 
     * @param par Parameters needed to initialize the face recognition library.
     * @param pix Bitmap to be used for detector initialization.
     * @param rotation Rotation value corresponding to bitmap used for database initialization.
     * 
     */
    public static InitState initialize(Parameters par, Bitmap pix, int rotation){
        // For left or right rotation the bitmap's sides are swapped, so a 640x480 bitmap becomes
        // width 480 and height 640. This overwrites the caller's Parameters.
        if (rotation == Orientation.FACE_LEFT || rotation == Orientation.FACE_RIGHT) {
             
            par.imageHeight = pix.getWidth();
            par.imageWidth = pix.getHeight();
        }
        else {
            par.imageHeight = pix.getHeight();
            par.imageWidth = pix.getWidth();
        }
        
        // Unlike the base initialize, there is no zero-size check; the sizes come only from the
        // bitmap. pix must be non-null.
        int state=a(par.imageWidth,par.imageHeight,par.databaseLocation,par.detectionMode.getValue(),par.imageType.getValue(),par.ageGenderClassifier,par.appContext);

        // aa runs only when a succeeded, so state holds a's result on failure and aa's result
        // otherwise. Either must be 0 or 1 to index values().
        if(InitState.values()[state] == InitState.OK)
            state=aa(pix,rotation);

        if(InitState.values()[state] == InitState.OK)
            return InitState.OK;
        
        // Any failure, from a or from aa, releases the library before returning FAILED.
        release();
        
        return InitState.FAILED;
    }

    /** Analyses image for faces and returns the required face information based on detectionOptions. This function does not track faces 
     * between frames (no benefit for single image).
     * 
     * @param rotation face orientation to be searched, use Orientation class for possible values
     * @param detectionOptions fields to include in the FaceInfo objects, use Measurements class for possible values
     * 
     * @return ArrayList<FaceInfo> with one item per face detected
     * @see Orientation
     * @see Measurements
     *  */
    public static ArrayList<FaceInfo> analyzeFaces (int rotation, int detectionOptions)
    {
        ArrayList<FaceInfo> infoList = new ArrayList<FaceInfo>();

        // No image is passed here. Faces are read back by index 0 to count - 1, exactly as in the
        // base analyzeFaces.
        int nbrOfFaces=ddddd(rotation,detectionOptions);

        for (int i = 0; i < nbrOfFaces; i++) {
            FaceInfo info = RecognitionAPI.getFaceInfo(i);
            infoList.add(info);
        }

        return infoList;
    }

    /**  Run face enrol with template
     * 
     * @param data Template (proprietary format) of a single face
     * Enrollment is successful i.e. > 0 is returned
     */
    public static int enrollFaceWithTemplate (byte[] data, String name, int poseType)
    {
        return cccc(data,name,poseType);
    }

    /**  Checks whether a user is present in the image
     * 
     * @param imageData Image data
     * @param rotation face orientation to be searched
     * @return result of the presence check
     */
    public static int checkUserPresence(byte [] imageData, int rotation)
    {
        return ff(imageData,rotation);
    }
    
    /** Get the face detection (FD) estimated speed of the device 
     * 
     * @return the estimated time in ms required for the device to run the face detection 
     *         (for normal gray scale images but may advance based on image input format type and the size of the face region, 
     *          for that reason recommended to call only once this function, after RA initialization with sufficient frames)
     */
    public static int getFDTime()
    {
        return x();
    }
    
    /** Get the face recognition (FR) estimated speed of the device 
     * 
     * @return the estimated time in ms required for the device to run the face recognition to a single image compared
     *         with the set of pre-loaded person images (for normal gray scale images but may advance based on image
     *         input format type and the size of the face region, for that reason recommended to call only once this 
     *         function, after RA initialization with sufficient frames)
     */
    public static int getFRTime()
    {
        return y();
    }
        
    /** Calculate the face template for a defined face region but does not store it 
     * 
     * @param pix       input Bitmap containing the image on which template calculation is needed
     * @param rect      face rectangle on which template calculation is needed
     * @param rotation       face orientation of the face on image on which template calculation is needed
     * @param flags     face features validity flags
     * @return          template (proprietary format) of a face of "rect" on input imagedata  
     */
    
    public static byte[] getFaceTemplate(Bitmap pix, Rect rect, int rotation, int flags)
    {
        // rect must be non-null; left, top and the derived width and height are passed.
        return z(pix,rect.left,rect.top,rect.width(),rect.height(),rotation,flags);
    }

    /** Calculate the face template for a defined face region in the current image but does not store it 
     * 
     * @param rect      face rectangle on which template calculation is needed
     * @param rotation  face orientation of the face on image on which template calculation is needed
     * @param flags     face features validity flags
     * @return          template (proprietary format) of a face based on current image  
     */
    
    public static byte[] getFaceTemplate(Rect rect, int rotation, int flags)
    {
        return zzz(rect.left,rect.top,rect.width(),rect.height(),rotation,flags);
    }

    /**
     * Recognises a saved face template searching for matches in the database 
     * @param data	Template (proprietary format) of a single face
     * @return 		String[0] - Person ID
     * 				String[1] - Confidence value as string
     * 				Empty String[0] if person couldn't be recognised or if an error happened       	 
     */
    public static String[] recognizeFaceWithTemplate(byte[] data)
    {
        return zz(data);
    }
        
    /** Exports database to an external location
     * 
     * @param location	path of the directory where to save the data; the file name database.dat is appended to it
     *         
     * @return result of the export
     */
    public static int exportDB(String location)
    {
        // Exactly one separator is ensured, so both "dir" and "dir/" become "dir/database.dat". A
        // null location throws NullPointerException.
        location = location.endsWith("/") ? location + "database.dat" : location + "/database.dat";
        
        return nativeExport(location);
    }

    /** Create an enhanced face image
     *
     * @param data      		Image data in raw format
     * @param width     		Width of the image
     * @param height    		Height of the image
     * @param faceX     		Face bounding box top left x
     * @param faceY     		Face bounding box top left y
     * @param faceWidth 		Face bounding box width
     * @param faceHeight 		Face bounding box height
     * @param outputImageSize	Output image size. 0 => face size, 1 => original image size
     *
     * @return return enhanced image
     * 
     */
    
    public static byte[] enhanceFaces(byte[] data, int width, int height,
            int faceX, int faceY, int faceWidth, int faceHeight, int outputImageSize)
    {
        return qq(data,width,height,faceX,faceY,faceWidth,faceHeight,outputImageSize);
    }    
    
    /** Create an enhanced face image
     *
     * @param pix      		Input image bitmap
     * @param x, y, w, h, w2, h2, option	enhancement parameters passed to the library
     *
     * @return enhancement state
     * 
     */
        
    public static EnhanceState enhanceFaces(Bitmap pix, int x, int y, int w, int h, int w2, int h2, int option)
    {
        int state=qqqqq(pix,x,y,w,h,w2,h2,option);
        // This is mapped by ordinal: OK must stay first, and a result outside 0-1 throws.
        return EnhanceState.values()[state];
    }
    
    /** Corrects eyes by removing red eye effect from them
     *  
     * @param data      		Image data in Raw format
     * 
     * @return return corrected image
     */
    public static byte[] correcRedEyes(byte[] data)
    {
        return qqq(data);
     }

    /** Corrects eyes by removing red eye effect from them
     *  
     * @param data      	Image data in Raw format
     * @param rect 			rectangle of a face
     * 
     * @return image with redeyes removed
     */
    public static byte[] correcRedEyes(byte[] data, Rect rect)
    {
        // rect must be non-null; it is passed as left, top, width and height.
        return qqqq(data,rect.left,rect.top,rect.width(),rect.height());
    }
  
    /** Compares two templates
     * 
     * @param data1      		Template 1
     * @param data2      		Template 2
     * 
     * @return Recognition confidence of comparison
     */
    public static int compare(byte[] data1, byte[] data2)
    {
        return zzzz(data1, data2);
    }
}
