/*
 * Lets the user crop an image and saves the result as the JPEG file "avatardata" in the app's
 * files directory. onCreate loads the image in one of two ways. It either downsamples a content
 * Uri against avatarDimension, or, when the "uri" extra is Uri.EMPTY, takes a Bitmap from the
 * "uriData" extra. It then rotates the image by the media store orientation. onCropClick shrinks
 * the crop to avatarDimension when needed, writes the file, and reports the outcome only through
 * the result code.
 */
package com.gt3.gtxtasker;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.edmodo.cropper.CropImageView;

import java.io.FileOutputStream;

public class SettingsCrop extends AppCompatActivity {
	/**
	 * Queries the ORIENTATION column for the image and returns -1 unless exactly one row comes
	 * back; the cursor is closed on both paths.
	 */
	public static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

        if (cursor.getCount() != 1) {
            cursor.close();
            return -1;
        }

        cursor.moveToFirst();
        int orientation = cursor.getInt(0);
        cursor.close();
        return orientation;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);
		
		// Set title
		this.getSupportActionBar().setTitle("Crop image");
		
		// Get parameters
		final CropImageView cropper = (CropImageView)findViewById(R.id.cropper);
		try
		{
			Uri imageUri = (Uri) getIntent().getExtras().get("uri");
			Bitmap bitmap;
			// Uri.EMPTY marks that the image was passed as a Bitmap extra rather than as a content
			// Uri.
			if(imageUri.equals(Uri.EMPTY)){
				bitmap = (Bitmap) getIntent().getExtras().get("uriData");
			}
			else{
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
		        // The first pass reads only the image dimensions, with no pixel allocation.
		        options.inJustDecodeBounds = true;
		        AssetFileDescriptor fd = this.getContentResolver().openAssetFileDescriptor(imageUri, "r");
		
		        // Calculate inSampleSize
				BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
		        
		        int width = options.outWidth;
		        int height = options.outHeight;
				GTXTaskerApplication App = (GTXTaskerApplication)getApplicationContext();
		        // Doubles the sample size while both sides exceed four times avatarDimension. With
		        // avatarDimension 200 and a 4000x3000 image, the limit is 800: 4000x3000 gives
		        // sample size 2 (2000x1500), then 4 (1000x750), and the loop stops because 750 is
		        // not above 800.
		        while(width > App.Options.avatarDimension * 4 && height > App.Options.avatarDimension * 4) {
		            options.inSampleSize *= 2;
		            width /= 2;
		            height /= 2;
		        }
		        
		        // Decode bitmap with inSampleSize set
		        options.inJustDecodeBounds = false;
		        // The second pass decodes the pixels at the computed sample size.
		        bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
		        fd.close();
			}
	        cropper.setImageBitmap(bitmap);
            // Rotation is best effort: any failure is only logged and the image stays as decoded.
            try{
                int orientation = getOrientation(this, imageUri);
                if(orientation != 0){
                    cropper.rotateImage(orientation);
                }
	        } 
            catch(Exception ex){
            	ex.printStackTrace();
            }
		}
		catch(Exception ex) {
			// Any failure while loading closes the screen without calling setResult, so the caller
			// gets the default RESULT_CANCELED.
			ex.printStackTrace();
			finish();
		}
	}
	
	public void onCancelClick(View v){
		// Finish
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public void onCropClick(View v){
		CropImageView cropper = (CropImageView)findViewById(R.id.cropper);
		GTXTaskerApplication App = (GTXTaskerApplication)this.getApplicationContext();
		try{
			Bitmap bitmapData = null;
			Bitmap newAvatar = cropper.getCroppedImage();
			// Only the height is compared. A taller crop goes through Tools.getResizedBitmap with
			// avatarDimension for both sides; otherwise a copy is taken so that recycling
			// newAvatar below does not free the bitmap being saved.
			if(newAvatar.getHeight() > App.Options.avatarDimension)
				bitmapData = Tools.getResizedBitmap(newAvatar, App.Options.avatarDimension, App.Options.avatarDimension);
			else
				bitmapData = newAvatar.copy(newAvatar.getConfig(), true);
			newAvatar.recycle();
			
			// Save the avatar
			FileOutputStream out = new FileOutputStream(App.getFilesDir() + "/avatardata");
			// Writes JPEG at quality 90, replacing any earlier avatar file, because the stream is
			// opened without append.
			bitmapData.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		}
		catch(Exception e){
			e.printStackTrace();
			// No avatar was saved: the caller is not told otherwise.
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		setResult(Activity.RESULT_OK);
		finish();
	}
}
