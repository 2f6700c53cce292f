/*
 * Blurs a bitmap on a background thread through the image manager, then shows it only if the view
 * still carries the original tag, recycling it otherwise.
 */
package net.pelvador.act.members;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import net.pelvador.app.TomsManager;
import net.pelvador.obj.PhotoView;

class PhotoBlurTask extends AsyncTask<Bitmap, Void, Bitmap> {
	
	final PhotoView.OnLoadListener listener;
	final PhotoView view;
	final Object tag;
	
	PhotoBlurTask(PhotoView.OnLoadListener listener, PhotoView view, Object tag) {
		this.listener = listener;
		this.view = view;
		this.tag = tag;
	}

   @Override
   protected Bitmap doInBackground(Bitmap...params) {
	   return TomsManager.getImageManager().getBlurBitmap(params[0], 25);
   }

   @Override
   public void onPostExecute(Bitmap result) {
	   // The tag comparison keeps a blurred image out of a view that was rebound while the blur
	   // ran.
	   if(result != null) {
		   if(view != null && view.getTag() != null && tag != null && view.getTag().toString().equals(tag.toString()))
			   view.setImageBitmap(result);
		   else result.recycle();
	   }
   }

}
