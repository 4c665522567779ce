package drasara.uda.planroom.Utilities;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.squareup.picasso.Picasso;

/**
 * Pauses the Picasso loads carrying the tag while the list flings, and resumes them when it is
 * idle or dragged.
 */
public class PicassoScrollListener extends RecyclerView.OnScrollListener {

    private final Context context;
    private final Object tag;

    public PicassoScrollListener(Context context, Object tag) {
        this.context = context;
        this.tag = tag;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        Picasso picasso = Picasso.with(context);
        if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            picasso.resumeTag(tag);
        } else {
            picasso.pauseTag(tag);
        }
    }
}
