/*
 * Estimates a bitmap's overall colour by averaging the red, green and blue channels over three
 * square patches: near the bottom-right corner, near the top-right corner and at the centre.
 */
package com.vallenex.android.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapUtil
{

	public static final int getColor(Bitmap bitmap, int patchSize)
	{
		
		int sampleWidth = bitmap.getWidth();
		int sampleHeight = bitmap.getHeight();
		
		// Both sides must exceed twice patchSize so that each corner patch, inset one patch from
		// the edges, fits inside the image; smaller bitmaps give black.
		if(sampleWidth > patchSize * 2 && sampleHeight> patchSize *2)
		{
			int count = 0;
			int red = 0;int blue=0; int green = 0;
			int pixel = 0;
			//bottom right corner of the image
			for(int x = sampleWidth - patchSize * 2; x<sampleWidth - patchSize; x++)
			{				
				for(int y = sampleHeight - patchSize * 2; y< sampleHeight - patchSize ; y++)
				{
					pixel = bitmap.getPixel(x, y);
					red = red + Color.red(pixel);
					green = green + Color.green(pixel);
					blue = blue + Color.blue(pixel);
					count++;
				}				
			}
			
			//top right corner of the image
			for(int x = sampleWidth - patchSize * 2; x<sampleWidth - patchSize; x++)
			{			
				for(int y = patchSize; y<patchSize*2; y++)
				{
					pixel = bitmap.getPixel(x, y);
					red = red + Color.red(pixel);
					green = green + Color.green(pixel);
					blue = blue + Color.blue(pixel);
					count++;
				}
			}
			
			// midRow holds an x and midCol a y; width 100 and patchSize 10 give midRow 45, so x
			// runs from 45 to 54.
			int midRow = (sampleWidth - patchSize)/2;
			int midCol = (sampleHeight - patchSize)/2;
			//in the center of the photo
			for(int x = midRow; x<midRow + patchSize; x++)
			{			
				for(int y = midCol; y<midCol + patchSize; y++)
				{
					pixel = bitmap.getPixel(x, y);
					red = red + Color.red(pixel);
					green = green + Color.green(pixel);
					blue = blue + Color.blue(pixel);
					count++;
				}
			}
			
			// count is three times patchSize squared, and integer division truncates each channel
			// average.
			red = red/count;
			blue = blue/count;
			green = green/count;				
			
			return Color.rgb(red, green, blue);					
		}

		return Color.BLACK;		
	}
	
	
	
	
}
