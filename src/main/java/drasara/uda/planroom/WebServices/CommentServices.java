/*
 * Fetches and posts comments for projects and files. The two getters read the stored username and
 * password, then in an AsyncTask check connectivity, empty the shared CommentLab, download a JSON
 * array and add one Comment per element to the lab. onPostExecute then runs on the UI thread and
 * either refreshes the CommentsListFragment or shows a toast. addComment sends one GET request
 * built from the IDs and text, and on success appends a local Comment to the same lab. So a getter
 * replaces the lab's contents, while addComment adds to them.
 */
package drasara.uda.planroom.WebServices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import drasara.uda.planroom.Objects.Comment;
import drasara.uda.planroom.R;
import drasara.uda.planroom.UI.CommentsListFragment;
import drasara.uda.planroom.Utilities.InternetUtils;
import drasara.uda.planroom.Utilities.PlanroomApplication.Preferences;
import drasara.uda.planroom.labs.CommentLab;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, and each public method returns at once, with results delivered later
 * through the fragment or a toast.
 */
public class CommentServices {

	public static final String ID_TO_COMMENT = "id_to_comment";
	
	/**
     * Gets comments from API by project ID
     * @param projectId project ID to load comments for
     * @param isRefresh whether this call is a refresh (not used)
     */
	public static void getProjectComments(final Context ctx, final Integer projectId, final boolean isRefresh, final CommentsListFragment commentsListFragment){

		// Read credentials and build the URL
		SharedPreferences prefs = ctx.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
		// The credentials are read on the calling thread and captured as finals. The background
		// task URL-encodes both and calls toCharArray on the password, so both must already be
		// stored.
		final String mUser = prefs.getString(Preferences.USER_PREF, null);
		final String mPassword = prefs.getString(Preferences.PASSWORD_PREF, null);
		// The ID is concatenated before formatting, so String.format gets no arguments and returns
		// the text as is. A null projectId becomes the text "null".
		final String url = String.format("http://planhub.example:8080/api/Comments?projectID=" + projectId);

        // Background task
		AsyncTask<Void, Void, Void> downloadTask = new AsyncTask<Void, Void, Void>(){
			
     		// Boolean indicating if device is online or not
     		private boolean isOnline;
     		// Set when the comments could not be downloaded
     		private boolean hasFailed;
			
			@Override
			protected Void doInBackground(Void... params) {

                // When offline, nothing is cleared or downloaded and isOnline stays false, so
                // onPostExecute shows only the no-connection toast.
                if (InternetUtils.checkInternetConnection(ctx)) {
                    isOnline = true;

                    // Clear previously loaded comments
                    CommentLab lab = CommentLab.get();
                    // The lab is emptied before the request, so after a failed download the lab
                    // stays empty.
                    lab.clearComments();
                    try {
                        // Authenticate with set user and password
                        Authenticator.setDefault(new Authenticator() {
                            protected PasswordAuthentication getPasswordAuthentication() {
                                return new PasswordAuthentication(mUser, mPassword.toCharArray());
                            }
                        });

                        // Get page content
                        String query = String.format("username=%s&password=%s", URLEncoder.encode(mUser, "UTF-8"),
                                URLEncoder.encode(mPassword, "UTF-8"));
                        // The credentials are also sent as query parameters, joined with "&"
                        // because the URL already has "?projectID=". For example, user "a b" is
                        // sent as "username=a+b".
                        URLConnection connection = new URL(url + "&" + query).openConnection();
                        connection.setRequestProperty("Accept-Charset", "UTF-8");
                        // getInputStream is what performs the request. Connection errors and HTTP
                        // error statuses arrive as IOException, which sets hasFailed below.
                        InputStream response = connection.getInputStream();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(response));
                        StringBuilder stringBuilder = new StringBuilder();

                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            // readLine strips the line breaks, so the lines are joined without
                            // them. JSON does not need line breaks between tokens, and a raw
                            // newline cannot appear inside a valid JSON string.
                            stringBuilder.append(line);
                        }
                        reader.close();

                        // We now have the JSON info in a single string, time to start writing it down
                        String returnValue = stringBuilder.toString();
                        // JSON errors are caught here and do not set hasFailed, so a malformed
                        // body still counts as success. If element 3 lacks a key, elements 0 to 2
                        // stay in the lab and the fragment is refreshed with just those.
                        try {
                            // First create an array using the result string
                            JSONArray jsonArray = new JSONArray(returnValue);

                            // then run through the array and write values down into comments
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // getJSONObject, getInt and getString throw JSONException when a
                                // key is missing or has the wrong type, which ends the whole loop,
                                // not just this element.
                                JSONObject asset = jsonArray.getJSONObject(i);
                                Comment comment = new Comment();

                                // Get data from the JSONObject
                                comment.setId(asset.getInt("ID"));
                                comment.setText(asset.getString("TXT"));
                                comment.setContactId(asset.getInt("CON_ID"));
                                comment.setContactName(asset.getString("CON_NAME"));
                                comment.setProjectId(asset.getInt("PRJ_ID"));
                                comment.setProjectName(asset.getString("PROJECT_NAME"));
                                comment.setNoteName(asset.getString("NOTE_NAME"));
                                String lmodDate = asset.getString("LMOD");
                                String lasteditDate = asset.getString("LASTEDITDATE");
                                String creationDate = asset.getString("CREATIONDATE");

                                // Reformat dates into more usable dates.
                                try {
                                    // The pattern expects a year-month-day date, a literal T, then
                                    // hours (kk, 1 to 24), minutes, seconds and milliseconds.
                                    // Since the pattern has no zone, the device's default time
                                    // zone is used.
                                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS");
                                    Date modD = df.parse(lmodDate);
                                    Date editD = df.parse(lasteditDate);
                                    Date creatD = df.parse(creationDate);

                                    comment.setLmod(modD);
                                    comment.setLastEditDate(editD);
                                    comment.setCreationDate(creatD);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                // Add info to lab
                                lab.addComment(comment);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        // Only I/O failures set hasFailed, which selects the error toast in
                        // onPostExecute.
                        hasFailed = true;
                        e.printStackTrace();
                    }
                }
                // The Void result carries nothing, so the outcome reaches onPostExecute through
                // the isOnline and hasFailed fields.
                return null;
			}

			@Override
	        protected void onPostExecute(Void result) {

                // There are three outcomes. Online with an I/O failure shows an error toast and
                // stops the refresh dialog. Online without one refreshes the UI from the lab, then
                // stops the dialog. Offline shows a toast and leaves the dialog alone.
                if(isOnline && hasFailed) {
                    Toast.makeText(ctx, ctx.getString(R.string.comments_not_loaded), Toast.LENGTH_SHORT).show();
                    if(commentsListFragment != null) {
                        commentsListFragment.stopRefreshDialog();
                    }
                } else if(isOnline) {
                    if(commentsListFragment != null) {
                        commentsListFragment.updateUI();
                        commentsListFragment.stopRefreshDialog();
                    }
                } else{
                    Toast.makeText(ctx, ctx.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }

	    	}
		};
		// execute returns at once, and the fragment is updated later from onPostExecute.
		downloadTask.execute();
	}
	
	/**
     * Gets comments from API by file ID
     * @param fileId file ID to load comments for
     * @param isRefresh whether this call is a refresh (not used)
     */
	public static void getFileComments(final Context ctx, final Integer fileId, final boolean isRefresh, final CommentsListFragment commentsListFragment){
		
		// Read credentials and build the URL
		SharedPreferences prefs = ctx.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
		// The same precondition as getProjectComments applies: both stored credentials are used in
		// the background task.
		final String mUser = prefs.getString(Preferences.USER_PREF, null);
		final String mPassword = prefs.getString(Preferences.PASSWORD_PREF, null);
		// This works like the project URL, with fileID as the only selector before the credential
		// parameters are appended.
		final String url = String.format("http://planhub.example:8080/api/Comments?fileID=" + fileId);

        // Background task
		AsyncTask<Void, Void, Void> downloadTask = new AsyncTask<Void, Void, Void>(){
			
     		// Boolean indicating if device is online or not
     		private boolean isOnline;
     		// Set when the comments could not be downloaded
     		private boolean hasFailed;
			
			@Override
			protected Void doInBackground(Void... params) {

                // Connectivity, clearing and authentication follow the same path as
                // getProjectComments, with the same effect on shared state.
                if (InternetUtils.checkInternetConnection(ctx)) {
                    isOnline = true;

                    // Clear previously loaded comments
                    CommentLab lab = CommentLab.get();
                    lab.clearComments();
                    try {
                        // Authenticate with set user and password
                        Authenticator.setDefault(new Authenticator() {
                            protected PasswordAuthentication getPasswordAuthentication() {
                                return new PasswordAuthentication(mUser, mPassword.toCharArray());
                            }
                        });

                        // Get page content
                        String query = String.format("username=%s&password=%s", URLEncoder.encode(mUser, "UTF-8"),
                                URLEncoder.encode(mPassword, "UTF-8"));
                        URLConnection connection = new URL(url + "&" + query).openConnection();
                        connection.setRequestProperty("Accept-Charset", "UTF-8");
                        InputStream response = connection.getInputStream();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(response));
                        StringBuilder stringBuilder = new StringBuilder();

                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        reader.close();

                        // We now have the JSON info in a single string, time to start writing it down
                        String returnValue = stringBuilder.toString();
                        try {
                            // First create an array using the result string
                            JSONArray jsonArray = new JSONArray(returnValue);

                            // then run through the array and write values down into comments
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject asset = jsonArray.getJSONObject(i);
                                Comment comment = new Comment();

                                // Get data from the JSONObject
                                comment.setId(asset.getInt("ID"));
                                comment.setText(asset.getString("TXT"));
                                comment.setContactId(asset.getInt("CON_ID"));
                                comment.setContactName(asset.getString("CON_NAME"));
                                // Each file comment gets a file ID and a project name but no
                                // project ID, unlike the project variant.
                                comment.setFileId(asset.getInt("FILE_ID"));
                                comment.setProjectName(asset.getString("PROJECT_NAME"));
                                comment.setNoteName(asset.getString("NOTE_NAME"));
                                String lmodDate = asset.getString("LMOD");
                                String lasteditDate = asset.getString("LASTEDITDATE");
                                String creationDate = asset.getString("CREATIONDATE");

                                // Reformat dates into more usable dates.
                                try {
                                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS");
                                    Date modD = df.parse(lmodDate);
                                    Date editD = df.parse(lasteditDate);
                                    Date creatD = df.parse(creationDate);

                                    comment.setLmod(modD);
                                    comment.setLastEditDate(editD);
                                    comment.setCreationDate(creatD);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                // Add info to lab
                                lab.addComment(comment);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        // As with projects, only I/O errors count as failures. A JSON error leaves
                        // whatever was parsed before it.
                        hasFailed = true;
                        e.printStackTrace();
                    }
                }
                return null;
			}

			@Override
	        protected void onPostExecute(Void result) {
                // The outcome handling is identical to getProjectComments.
                if(isOnline && hasFailed){
                    Toast.makeText(ctx, ctx.getString(R.string.comments_not_loaded), Toast.LENGTH_SHORT).show();
                    if(commentsListFragment != null) {
                        commentsListFragment.stopRefreshDialog();
                    }
                } else if(isOnline){
                    if(commentsListFragment != null) {
                        commentsListFragment.updateUI();
                        commentsListFragment.stopRefreshDialog();
                    }
                } else{
                    Toast.makeText(ctx, ctx.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }

	    	}
		};
		downloadTask.execute();
	}
	
	/**
     * Called to add a comment to a project
     * @param projectId project ID to add to
     * @param commentText text of the comment
     * @param progressDialog dialog to dismiss when finished
     */
	public static void addComment(final Context ctx,final Integer projectId, final Integer parentId, final Integer fileID,
                                  final String commentText, final CommentsListFragment commentsListFragment, final ProgressDialog progressDialog){

        // IDs of 0 are sent as empty strings
		String tempString = projectId.toString();
		// An ID of 0 is sent as an empty parameter. For example, projectId 0, parentId 7 and
		// fileID 12 give "projectID=&parentID=7&fileID=12". All three IDs must be non-null, since
		// each is unboxed and has toString called on it.
		if(projectId == 0){
			tempString = "";
		}
		final String projectIDString = tempString;
		
		tempString = parentId.toString();
		if(parentId == 0){
			tempString = "";
		}
		final String parentIDString = tempString;
		
		// tempString is reused: the file ID string stays in it and goes straight into the query
		// instead of getting its own final.
		tempString = fileID.toString();
		if(fileID == 0){
			tempString = "";
		}
		
		// Get user info from preferences
		SharedPreferences prefs = ctx.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
		// Only the username is sent, as the email parameter. No password goes into this request.
		String mUser = prefs.getString(Preferences.USER_PREF, null);
		// Set URL string 
		String info = "";
		try {
			// The concatenation completes before the assignment, so if any encoding throws, info
			// stays empty and the URL ends right after "?".
			info += "email=" + URLEncoder.encode(mUser, "UTF-8") + 
					"&projectID=" + projectIDString +
					"&parentID=" + parentIDString +
					"&fileID=" + tempString + "&comment=" + 
					URLEncoder.encode(commentText, "UTF-8");

		} catch (Exception e) {
			e.printStackTrace();
		}
		final String url = "http://planhub.example/service/onsite.asmx/AddComment?" + info;

        // Background task to send the comment.
		AsyncTask<Void, Void, Void> downloadTask = new AsyncTask<Void, Void, Void>(){
			
     		// Boolean indicating if device is online or not
     		private boolean isOnline;
     		// Set when the comment could not be sent
     		private boolean hasFailed;
			
			@Override
			protected Void doInBackground(Void... params) {

                if (InternetUtils.checkInternetConnection(ctx)) {
                    isOnline = true;

                    // upload comments via url
                    try {
                        // The request is a GET whose response body is never read. Success only
                        // means that getInputStream did not throw.
                        URLConnection connection = new URL(url).openConnection();
                        connection.setRequestProperty("Accept-Charset", "UTF-8");
                        InputStream response = connection.getInputStream();
                    } catch (IOException e) {
                        hasFailed = true;
                        e.printStackTrace();
                    }
                }
				
				return null;
			}

			@Override
	        protected void onPostExecute(Void result) {

		        	// The progress dialog is dismissed in all three branches, so it must be
		        	// non-null.
		        	if(isOnline && hasFailed){
                        Toast.makeText(ctx, ctx.getString(R.string.comment_not_posted), Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
		        	} else if(isOnline){
                        progressDialog.dismiss();

		        		// Get user info from preferences
		        		SharedPreferences prefs = ((Activity)ctx).getSharedPreferences("user_pref", Context.MODE_PRIVATE);
						
						// Add comment to the lab
						Comment comment = new Comment();
						// The local comment holds only text, the user's full name and possibly a
						// contact ID. It has no server ID or dates, because the service response
						// is not parsed.
						comment.setText(commentText);
						comment.setContactName(prefs.getString(Preferences.FULL_NAME_PREF, null));
						// A stored ID of 0 counts as absent, so the Comment keeps its own default
						// contact ID.
						if(prefs.getInt(Preferences.ID_PREF, 0) != 0){
							comment.setContactId(prefs.getInt(Preferences.ID_PREF, 0));
						}
						CommentLab lab = CommentLab.get();
						lab.addComment(comment);
						
						// and update UI
						commentsListFragment.updateUI();
		        	} else{
                        Toast.makeText(ctx, ctx.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
		        	}
	        	}
	    	};
		// The caller's progress dialog stays up until onPostExecute dismisses it.
		downloadTask.execute();
	}
	

	
}
