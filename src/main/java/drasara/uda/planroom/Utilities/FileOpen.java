package drasara.uda.planroom.Utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class FileOpen {
    public static void openFile(Context context, File fileToOpen, String extension) throws IOException {
        // get URI and lower-case extension of the file
        Uri uri = Uri.fromFile(fileToOpen);
        String ext = extension.toLowerCase();

        // create the intent with which to start the  activity
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // check the ext and set the intent's data/type accordingly
        if (ext.equals(".doc") || ext.equals(".docx")) {
            intent.setDataAndType(uri, "application/msword");
        }else if (ext.equals(".pdf")) {
            intent.setDataAndType(uri, "application/pdf");
        }else if (ext.equals(".ppt") || ext.equals(".pptx")) {
            intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
        }else if (ext.equals(".xls") || ext.equals(".xlsx")) {
            intent.setDataAndType(uri, "application/vnd.ms-excel");
        }else if (ext.equals(".zip") || ext.equals(".rar")) {
            intent.setDataAndType(uri, "application/zip");
        }else if (ext.equals(".rtf")) {
            intent.setDataAndType(uri, "application/rtf");
        }else if (ext.equals(".wav") || ext.equals(".mp3")) {
            intent.setDataAndType(uri, "audio/x-wav");
        }else if (ext.equals(".gif")) {
            intent.setDataAndType(uri, "image/gif");
        }else if ((ext.equals(".jpg")) || (ext.equals(".jpeg")) || (ext.equals(".png"))) {
            // All three image extensions, .png included, are sent with the same image/jpeg type.
            intent.setDataAndType(uri, "image/jpeg");
        }else if (ext.equals(".txt")) {
            intent.setDataAndType(uri, "text/plain");
        }else if (ext.equals(".3gp") || ext.equals(".mpg") || ext.equals(".mpeg") || ext.equals(".mpe") || ext.equals(".mp4") || ext.equals(".avi")) {
            intent.setDataAndType(uri, "video/*");
        }else{
            // Unknown extensions get a full wildcard type, so any app that accepts arbitrary data
            // may be offered.
            intent.setDataAndType(uri, "*/*");
        }

        try {
            // Starting an activity from a non-Activity context, such as the application context,
            // requires this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }catch (Exception e) {
            // Any exception from starting the activity ends here, including
            // ActivityNotFoundException when no app matches the type.
            Toast.makeText(context, "No app found.", Toast.LENGTH_LONG).show();
        }
    }
}
