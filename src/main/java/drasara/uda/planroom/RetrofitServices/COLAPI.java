/*
 * Builds a Retrofit 1 client for a project-management REST API, covering deleted projects,
 * projects, files, contacts, comments and call logs. APIInterface maps each Java method to an HTTP
 * verb, path and query parameters, and most methods return an RxJava Observable for the caller to
 * subscribe to. createService wires that interface to BASE_URL and attaches Basic credentials and
 * an API key header to every request. Callers get the client only through createService, so each
 * request carries the username and password given when the client was built.
 */
package drasara.uda.planroom.RetrofitServices;

import android.util.Log;

import com.loopj.android.http.Base64;

import java.util.List;

import okhttp3.MultipartBody;

import drasara.uda.planroom.Objects.CallLog;
import drasara.uda.planroom.Objects.Comment;
import drasara.uda.planroom.Objects.Contact;
import drasara.uda.planroom.Objects.FolderFile;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

/**
 * This class represents a service call to the project management API. It makes a client and interface that allows
 * us to call the API using the user's username and password.
 */



public class COLAPI {

    /**
     * Each path constant in APIInterface is appended to this endpoint, so a call to getContacts
     * goes to BASE_URL followed by "/api/Contacts".
     */
    public static final String BASE_URL = "https://api.projectservice.example";
    public static final String API_KEY = "YOUR_API_KEY" ;

    //The building requests. Includes GET, POST and PUT. This is built by mapping various URLs to response objects.
    public interface APIInterface {
        /**
         * Several methods share each path and differ only in their query parameters or return
         * type, so the parameters alone decide what the server sends back.
         */
        String DELETED_PROJECTS = "/api/DeletedProjects";
        String PROJECTS = "/api/Projects";
        String CONTACTS = "/api/Contacts";
        String FILES = "/api/Files";
        String COMMENTS = "/api/Comments";
        String CALLLOGS = "/api/CallLogs";
        String TODOS = "/api/ToDos";

        /**
         * Retrofit adds the query only when it is declared, so this sends "?fromDate=..." while
         * getDeletedProjects calls the bare path.
         */
        @GET(DELETED_PROJECTS)
        Observable<List<FolderFile>> getDeletedProjectsFromDate(@Query("fromDate") String fromDate);

        @GET(DELETED_PROJECTS)
        Observable<List<FolderFile>> getDeletedProjects();

        /**
         * Same URL as getDeletedProjects, but the response is parsed as one FolderFile instead of
         * a list.
         */
        @GET(DELETED_PROJECTS)
        Observable<FolderFile> getDeletedProject();

        @GET(PROJECTS)
        Observable<List<FolderFile>> getProjectsFromDate(@Query("fromDate") String fromDate);

        @GET(PROJECTS)
        Observable<List<FolderFile>> getProjects();

        @GET(PROJECTS)
        Observable<List<FolderFile>> getProjectsArchived(@Query("archived") boolean isArchived);

        /**
         * Booleans become text in the query, so passing true for folderFiles sends "recurse=true".
         */
        @GET(FILES)
        Observable<List<FolderFile>> getProjectFilesFromDate(@Query("projectId") String projID, @Query("recurse") boolean folderFiles, @Query("fromDate") String fromDate);

        @GET(FILES)
        Observable<List<FolderFile>> getProjectFiles(@Query("projectId") String projID, @Query("recurse") boolean folderFiles);

        @GET(FILES)
        Observable<List<FolderFile>> getFolderFilesFromDate(@Query("parentId") String folderID, @Query("fromDate") String fromDate);

        @GET(FILES)
        Observable<List<FolderFile>> getFilesFromDate(@Query("fromDate") String fromDate);

        /**
         * Query names are sent exactly as spelled, so "parentID" here and "parentId" in
         * getFolderFilesFromDate are different keys on the wire.
         */
        @GET(FILES)
        Observable<List<FolderFile>> getFilesFromFolder(@Query("parentID") String parentID);

        @GET(CALLLOGS)
        Observable<List<CallLog>> getCallLogsFromDate(@Query("fromDate") String fromDate);

        @GET(CALLLOGS)
        Observable<List<CallLog>> getCallLogs();

        @GET(CONTACTS)
        Observable<List<Contact>> getContacts();

        @GET(CONTACTS)
        Observable<List<Contact>> getContactsFromDate(@Query("fromDate") String fromDate);

        @GET(CONTACTS)
        Observable<List<Contact>> getContactsFromProject(@Query("projectID") String proJID);

        @GET(CONTACTS)
        Observable<Contact> getContactFromEmail(@Query("email") String email);

        /**
         * The id fills the {id} segment, so an id of "42" requests "/api/Contacts/42".
         */
        @GET(CONTACTS + "/{id}")
        Observable<Contact> getContactFromID(@Path("id") String id);

        @GET(COMMENTS)
        Observable<List<Comment>> getCommentsFromFile(@Query("fileID") String fileID);

        @GET(COMMENTS)
        Observable<List<Comment>> getCommentsFromProject(@Query("projectID") String projID);

        @GET(PROJECTS)
        Observable<FolderFile> getProject(@Field(value = "id") String id);

        @GET(FILES)
        Observable<FolderFile> getFileInfo(@Field(value = "id") String id);


        @PUT(CONTACTS)
        void updateContact(@Field(value = "id") String id, @Query("contactInfo") String contactInfo);

        @PUT(PROJECTS)
        void updateProject(@Field(value = "id") String id, @Query("projectInfo") String projectInfo);

        /**
         * Deletion is a PUT, not a DELETE, so the action query value tells the server what to do.
         * The Observable emits the raw response as a String.
         */
        @PUT(PROJECTS + "/{id}")
        Observable<String> deleteProject(@Path(value="id") String id, @Query("action") String action, @Query("projectInfo") String projectInfo, @Body String body);

        @PUT(CONTACTS + "/{id}")
        Observable<String> deleteContact(@Path(value="id") String id, @Query("action") String action, @Query("contactInfo") String contactInfo, @Body String body);

        @PUT(CALLLOGS + "/{id}")
        Observable<String> updateCallLog(@Path("id") String id, @Query("logInfo") String logInfo, @Query("action") String action, @Body String body);

        /**
         * Unlike updateFileClient, this sends an action query parameter. Both parse the reply as a
         * FolderFile.
         */
        @PUT(FILES + "/{id}")
        Observable<FolderFile> updateFile(@Path("id") String id, @Query("action") String action, @Query("fileInfo") String fileInfo, @Body String body);

        @PUT(FILES + "/{id}")
        Observable<FolderFile> updateFileClient(@Path("id") String id, @Query("fileInfo") String fileInfo, @Body String body);


        //POSTS METHODS
        @POST(PROJECTS)
        void addProject(@Query("projectInfo") String projectInfo);

        @POST(CONTACTS)
        void addContact(@Query("contactInfo") String contactInfo);

        /**
         * The call log data travels in the logInfo query parameter, and a separate String body
         * goes with it.
         */
        @POST(CALLLOGS)
        Observable<CallLog> addCallLog(@Query("logInfo") String logInfo, @Body String body);

        @POST(FILES)
        void uploadFile(@Query("projectID") String projID, @Query("parentId") String folderID, @Part("file") MultipartBody.Part file);
    }

    //The method that creates a RESTAdapter and returns the interface that allows us to use the requests specified above
    public static <T> T createService(final String username, final String password){
        // Stays null if building the adapter throws, and that null is what the caller gets back.
        Object res = null;
        try{
            // With username "a" and password "b" the token is "a:b", and the header value is
            // "Basic " plus its Base64 form. NO_WRAP keeps the encoding free of line breaks, which
            // a header value cannot contain.
            String authToken = username + ":" + password;
            final String basic =
                    "Basic " + Base64.encodeToString(authToken.getBytes(), Base64.NO_WRAP);

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setErrorHandler(new ErrorHandler() {
                        @Override
                        public Throwable handleError(RetrofitError cause) {
                            Log.e("RetrofitError: " , String.valueOf(cause.getMessage()));
                            return cause;
                        }
                    })
                    .setEndpoint(BASE_URL)
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            // The interceptor runs on every request, so both headers go out on
                            // each call without being passed to each method.
                            request.addHeader("Authorization", basic);
                            request.addHeader("apikey", API_KEY);
                        }
                    })
                    .build();
            // Retrofit builds a dynamic proxy that carries out the annotated methods of
            // APIInterface.
            res = restAdapter.create(APIInterface.class);
        }catch(Exception e){
            e.printStackTrace();
        }
        // The cast is unchecked, so the caller must assign the result to APIInterface. Any other
        // type fails with a ClassCastException where the result is used.
        return (T)res;
    }
}
