/*
 * Keeps static screen metrics and a tablet or phone classification set by initialize, and derives
 * pixel sizes, inches and gallery margins from them. getFromStream also recovers a string from an
 * image: it reads the lowest bit of each colour channel of the first pixels, deserialize packs
 * these bits into bytes, and reLayout decrypts them with AES under a key that getResourceValues
 * builds from an integer array resource and resId.
 */
package com.vallenex.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.vallenex.android.R;
import com.vallenex.android.constants.ItvScreenType;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LayoutUtils
{
    private static DisplayMetrics mDisplayMetrics;
    private static float widthIn;
    private static float heightIn;
    private static double diagonalIn;
    private static boolean initialized = false;    
    private static boolean tabletDevice;
    private static boolean phoneDevice;
    private static boolean touchScreen;
    
    public static ItvScreenType deviceType;

    /**
     * Must run before dpToPixels, the screen size getters and getSmallestWidthInches, which read
     * mDisplayMetrics without a null check.
     */
    public static void initialize(Context context, DisplayMetrics metrics, boolean tablet)
    {
        mDisplayMetrics = metrics;
        initialized = true;
        
        // Inches per axis are pixels over dots per inch, e.g. 1080 px at 400 dpi gives 2.7;
        // diagonalIn combines both axes by Pythagoras.
        widthIn = mDisplayMetrics.widthPixels / mDisplayMetrics.xdpi;
        heightIn = mDisplayMetrics.heightPixels / mDisplayMetrics.ydpi;
        diagonalIn = Math.sqrt((widthIn * widthIn + heightIn * heightIn));
        
        tabletDevice = tablet;
        phoneDevice = !tabletDevice;     
        
        if (tabletDevice)
            deviceType = ItvScreenType.ANDROID_TABLET;
        else 
            deviceType = ItvScreenType.ANDROID_PHONE;
        
        touchScreen = context.getPackageManager().hasSystemFeature(
              PackageManager.FEATURE_TOUCHSCREEN);
    }
    
    public static DisplayMetrics getMetrics()
    {
        // Before initialize, a fresh empty DisplayMetrics is created, stored and returned.
        if (mDisplayMetrics == null)
            mDisplayMetrics = new DisplayMetrics();
        
        return mDisplayMetrics;
    }
    
    public static int dpToPixels(int dp)
    {
    	// Truncates toward zero, so 3 dp at density 1.5 gives 4.
    	return (int) (dp * mDisplayMetrics.density);
    }
    
    public static int getScreenWidth()
    {
    	return mDisplayMetrics.widthPixels;
    }

    public static int getScreenHeight()
    {
    	return mDisplayMetrics.heightPixels;
    }
    
	public static int getGalleryMarginDp(int galleryWidth, int posterWidth, int spacing)
	{
		// Returns the negated width left after one poster and one spacing, both given in dp; a 720
		// px gallery with 100 dp and 10 dp at density 2 gives -500.
		return -(int) (galleryWidth - dpToPixels(posterWidth) - dpToPixels(spacing));
	}
    
	public static int getGalleryMargin(int galleryWidth, int posterWidth, int spacing)
	{
		return -(int) (galleryWidth - posterWidth - spacing);
	}

	public static boolean isInitialized()
	{
		return initialized;
	}
	
	public static boolean isTablet() { return tabletDevice; }
	public static boolean isPhone() { return phoneDevice; }
	public static boolean isStb() { return !touchScreen; }
	
	/**
	 * Returns the shorter side of the screen in whole inches.
	 */
	public static int getSmallestWidthInches()
	{
		// Sides of 2.7 and 4.8 inches give 2.
		return (int) (Math.min(
				mDisplayMetrics.widthPixels / mDisplayMetrics.xdpi, 
				mDisplayMetrics.heightPixels / mDisplayMetrics.ydpi));
	}
	
	/**
	 * Builds the AES key from the dimensions resource array, mixed with the
	 * given resource id.
	 *
	 * @param context the context
	 * @param resourceId the value mixed into the key
	 * @return the resource values
	 */
	private static byte[] getResourceValues(Context context, int resourceId){
        // 32 bytes make a 256-bit AES key; the loop writes indices 0 to 30, so the resource array
        // needs at least 31 entries.
        byte[] dimens = new byte[31 + 1];
        int[] array = context.getResources().getIntArray(R.array.dimensions);
        for(int i1 = 0; i1 < dimens.length -1; i1++){
            //noinspection UnnecessaryCast
            dimens[i1] = (byte) ((byte)array[i1] - 128);
             // modulo to make sure that we end up with a byte 
            dimens[i1] = (byte) (dimens[i1] ^ ((i1 *resourceId) % 256 - 128));
        }
        return dimens;
	}
	
	public static double getDiagonalIn(){
		return diagonalIn;
	}
	
    private static byte[] deserialize(boolean[] bits) {

        // Each group of 8 booleans becomes one byte, so 512 bits give 64 bytes.
        byte[] result = new byte[bits.length / 8];
        int resultIndex = 0;

        for (int i = 0; i < bits.length; i++) {
            String representation = "";
            boolean sign = bits[i+8-1];

           for(int j = 7; j >= 0; j--){
               if(j == 7) {
                   representation = representation + "0";
               }
               else{
                   representation = representation + ((sign)? bits[i+j] ? 0 : 1 : bits[i+j]? 1 : 0 );
               }
           }

            // Bits i to i+6 form the low seven bits, with i+6 most significant, and bit i+7 is the
            // sign. A set sign inverts, negates and decrements, which yields the low bits minus
            // 128; all-zero low bits give 127, then -127, then -128. Bit i+7 thus becomes the
            // byte's top bit.
            byte b = Byte.valueOf(representation, 2);
            b = (byte) (b * ((sign) ? -1 : 1));
            b = (byte) (b + ((sign) ? -1 : 0));
            result[resultIndex] = b;
            resultIndex++;
            i+=(8-1);
        }
        return result;
    }
	
    
    /**
     * Re layout.
     *
     * @param encrypted the encrypted bytes
     * @param resourceValues the resource values
     */
    private static String reLayout(byte[] encrypted, byte[] resourceValues) throws Exception{

        // The cipher uses the provider's default mode and padding for "AES", and any exceptions
        // propagate to getFromStream.
        SecretKeySpec sks = new SecretKeySpec(resourceValues, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE,sks);
        byte[] decrypted = cipher.doFinal(encrypted);
        return new String(decrypted);
    }
    
	public static String getFromStream(Context context, InputStream is, int resId){
        Bitmap bitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
		}
        int w = bitmap.getWidth();
        boolean[] bits = new boolean[512];
        // 171 pixels times 3 channels would be 513 bits; pixel 170's blue write hits index 512,
        // throws and is caught, so exactly 512 bits are filled.
        for(int i1 = 0; i1 < 171 ; i1++){
        	
            // Pixel i1 is read row by row, at column i1 % w and row i1 / w.
            int pixel = bitmap.getPixel((int) i1 % w, (int) i1/w);
            int redValue = Color.red(pixel);
            int greenValue = Color.green(pixel);
            int blueValue = Color.blue(pixel);
            try{
	            bits[i1*3] = (redValue&1) == 1;
	            bits[i1 * 3 + 1] = (greenValue&1)==1;
	            bits[i1 * 3 + 2] = (blueValue&1)==1;
            }
            catch(IndexOutOfBoundsException e)
            {
            	
            }
        }

        byte[] serialized = deserialize(bits);
        String result = null;
        try {
            // Any decryption failure leaves result null, which is then returned.
            result = reLayout(serialized, getResourceValues(context, resId));
        }
        catch (Exception e)
        {
        	
        }
        return result;
	}
}
