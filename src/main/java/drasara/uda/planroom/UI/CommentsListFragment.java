/*
 * Shows the comments of one project or one file, chosen by an id and a flag from the launching
 * intent. onCreate reads both and empties CommentLab. onCreateView wires the list, pull to refresh
 * and the add button, draws the lab's current contents, then starts a load. CommentServices fills
 * the lab and calls back into this fragment's public updateUI and stopRefreshDialog, which is why
 * they are not private. Posting a comment goes through the same service, with this fragment and a
 * progress dialog passed along.
 */
package drasara.uda.planroom.UI;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.List;

import drasara.uda.planroom.Objects.Comment;
import drasara.uda.planroom.R;
import drasara.uda.planroom.WebServices.CommentServices;
import drasara.uda.planroom.labs.CommentLab;

/**
 * Comments of the project or file named by the starting intent ("id_to_comment", "is_project").
 * They load into CommentLab on open and with pull to refresh; the button adds a comment.
 */
public class CommentsListFragment extends Fragment {

    private RecyclerView mCommentsRecycler;
    private CommentAdapter mAdapter;
    private SwipeRefreshLayout mRefreshButton;
    private TextView mNoComments;
    private Integer mId;
    private boolean mIsProject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSerializableExtra returns null when the extra is absent, so mId is null in that case.
        mId = (Integer) getActivity().getIntent().getSerializableExtra(CommentServices.ID_TO_COMMENT);
        // Without the flag, the id is treated as a file id.
        mIsProject = getActivity().getIntent().getBooleanExtra("is_project", false);
        // Comments of the previous project or file are not shown while these load.
        CommentLab.get().clearComments();
        // Needed so onOptionsItemSelected receives the toolbar's home item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comments_list, container, false);
        getActivity().setTitle(getString(R.string.comments_title));

        mNoComments = (TextView) view.findViewById(R.id.no_comments);
        mCommentsRecycler = (RecyclerView) view.findViewById(R.id.comments_recycler);
        mCommentsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        mRefreshButton = (SwipeRefreshLayout) view.findViewById(R.id.comments_refresh);
        mRefreshButton.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadComments(true);
            }
        });

        FloatingActionButton addButton = (FloatingActionButton) view.findViewById(R.id.fab_add_comment);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addComment();
            }
        });

        // updateUI runs before the load so the adapter exists and the empty label shows at once.
        // The false flag marks this as the opening load; the swipe listener passes true.
        updateUI();
        loadComments(false);

        return view;
    }

    // Both loaders call updateUI and then stopRefreshDialog when they finish.
    private void loadComments(boolean isRefresh) {
        if (mIsProject) {
            CommentServices.getProjectComments(getActivity(), mId, isRefresh, this);
        } else {
            CommentServices.getFileComments(getActivity(), mId, isRefresh, this);
        }
    }

    private void addComment() {
        // The dialog's only view is this field. It is read when the positive button is pressed.
        final EditText input = new EditText(getActivity());
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.add_comment))
                .setView(input)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.post_comment), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString();
                        // Text that is empty or only whitespace is dropped silently: no request is
                        // sent, and the dialog still closes.
                        if (text.trim().length() > 0) {
                            // Worked example for id 42: as a project it sends (42, 0, 0), as a
                            // file it sends (0, 0, 42).
                            ProgressDialog progress = ProgressDialog.show(getActivity(), getString(R.string.add_comment), getString(R.string.working));
                            // 0 is sent as empty: a project comment has no file and a file comment
                            // no project; neither has a parent comment.
                            CommentServices.addComment(getActivity(), mIsProject ? mId : 0, 0, mIsProject ? 0 : mId,
                                    text, CommentsListFragment.this, progress);
                        }
                    }
                })
                .show();
    }

    public void updateUI() {
        List<Comment> comments = CommentLab.get().getComments();
        // The "no comments" label shows only when the lab's list is empty.
        mNoComments.setVisibility(comments.size() == 0 ? View.VISIBLE : View.GONE);

        // The first call creates and attaches the adapter. Later calls reuse it.
        if (mAdapter == null) {
            mAdapter = new CommentAdapter(comments);
            mCommentsRecycler.setAdapter(mAdapter);
        } else {
            // The lab hands out a new list after each clear, so the adapter takes the current one.
            mAdapter.mComments = comments;
            // notifyDataSetChanged rebinds every visible row, because the whole list may have
            // changed.
            mAdapter.notifyDataSetChanged();
        }
    }

    public void stopRefreshDialog() {
        // Also runs after the opening load, when no refresh spinner is showing. Setting false then
        // has no effect.
        mRefreshButton.setRefreshing(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled. Returning false lets other handlers process any other
        // item.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }
        return false;
    }

    private class CommentHolder extends RecyclerView.ViewHolder {

        private TextView mContactName;
        private TextView mText;
        private TextView mDate;

        public CommentHolder(View itemView) {
            super(itemView);
            mContactName = (TextView) itemView.findViewById(R.id.comment_contact_name);
            mText = (TextView) itemView.findViewById(R.id.comment_text);
            mDate = (TextView) itemView.findViewById(R.id.comment_date);
        }

        public void bindComment(Comment comment) {
            mContactName.setText(comment.getContactName());
            mText.setText(comment.getText());
            // A comment added here has no creation date until the list is loaded again.
            if (comment.getCreationDate() != null) {
                // SimpleDateFormat uses the default locale. A date on March 5 at 15:07 shows as
                // "Mar 5, 3:07 PM".
                mDate.setText(new SimpleDateFormat("MMM d, h:mm a").format(comment.getCreationDate()));
            } else {
                // Rows are recycled, so the date is cleared to keep a previous comment's date from
                // showing.
                mDate.setText("");
            }
        }
    }

    private class CommentAdapter extends RecyclerView.Adapter<CommentHolder> {

        /**
         * Public so updateUI can swap in the lab's current list.
         */
        public List<Comment> mComments;

        public CommentAdapter(List<Comment> comments) {
            mComments = comments;
        }

        @Override
        public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_comment, parent, false);
            return new CommentHolder(view);
        }

        @Override
        public void onBindViewHolder(CommentHolder holder, int position) {
            holder.bindComment(mComments.get(position));
        }

        @Override
        public int getItemCount() {
            return mComments.size();
        }
    }
}
