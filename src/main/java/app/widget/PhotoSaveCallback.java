/*
 * Takes a bitmap from a deferred result and writes it as a JPEG at quality 90, under a name built
 * from a freshly generated id, in the app files directory. It then registers the file as an image
 * resource and passes its relative name and id to the camera node's capturedPhoto script function.
 */
package app.widget;

import android.graphics.Bitmap;

import org.jdeferred.DoneCallback;
import app.util.FileResources;
import app.util.IdGenerator;
import style.FontStyleUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PhotoSaveCallback implements DoneCallback {
   public final CameraNode owner;

   @Override
   public final void onDone(Object data) {
      Bitmap bitmap = (Bitmap)data;
      // A null result is ignored and no script call is made.
      if(bitmap != null) {
         String resourceId = IdGenerator.generateId();
         // resName begins with the path separator, so for an id X it is /X.jpg, and appending it
         // to the files directory path gives the full path.
         String resName = File.separator + resourceId + ".jpg";
         String path = FileResources.getFilesDirPath() + resName;
         FileOutputStream out = null;
         File imageFile = new File(path);
         // If the directory cannot be created, opening the stream below fails with
         // FileNotFoundException.
         imageFile.getParentFile().mkdirs();

         boolean success;
         try {
            out = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            success = true;
         } catch (FileNotFoundException exception) {
            exception.printStackTrace();
            success = false;
         } catch (IOException exception) {
            exception.printStackTrace();
            success = false;
         } finally {
            if(out != null) {
               try {
                  out.close();
               } catch (IOException closeException) {
                  closeException.printStackTrace();
               }
            }
         }

         // After a failed write nothing is registered and the script side is not told.
         if(success) {
            FileResources.saveImageResource(resourceId, resName);
            StringBuilder append = new StringBuilder("window.core.triggerFunction(\'").append(this.owner.proxyId).append("\', \'capturedPhoto\', [\'").append(resName).append("\', \'");
            String javascript = FontStyleUtils.appendAll(append, resourceId, "\'])");
            this.owner.manager.executeScript(javascript, null);
         }

      }
   }

   public PhotoSaveCallback(CameraNode owner) {
      this.owner = owner;
   }
}
