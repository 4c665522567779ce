package drasara.uda.planroom.WebServices;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;

import drasara.uda.planroom.RetrofitServices.Services;
import drasara.uda.planroom.UI.FilesListFragment;

/**
 * The files list's refresh behind a progress dialog.
 */
public class RefreshFiles {

    /**
     * Fetches the projects and files changed since the last refresh into FolderFileLab, through
     * Services.folderFileRefresh, which then updates the fragment and stops the swipe spinner.
     * fromDate is the files_last_refreshed preference that folderFileRefresh reads itself. The
     * dialog covers only the start, because folderFileRefresh reports its end to nobody else.
     */
    public static void refreshFolderFiles(Context context, String user, String password, String fromDate,
                                          SwipeRefreshLayout swipeRefreshLayout, FilesListFragment fragment,
                                          ProgressDialog progressDialog) {
        Services.folderFileRefresh(context, user, password, swipeRefreshLayout, fragment);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
