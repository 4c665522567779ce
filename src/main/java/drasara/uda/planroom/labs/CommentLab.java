/*
 * Keeps Comment objects in an in-memory list shared across the process, behind a lazily created
 * singleton; nothing is written to the database.
 */
package drasara.uda.planroom.labs;

import java.util.ArrayList;
import java.util.List;

import drasara.uda.planroom.Objects.Comment;

public class CommentLab {
    private static CommentLab sCommentLab;
    /**
     * Null until first use. Each method creates an empty list on demand, and clearComments sets it
     * back to null so the next call starts empty.
     */
    private static List<Comment> sComments;

    public static CommentLab get() {
        if (sCommentLab == null) {
            sCommentLab = new CommentLab();
        }
        return sCommentLab;
    }
    public void addComment(Comment comment) {
        if(sComments == null) {
            sComments = new ArrayList<>();
        }
        sComments.add(comment);
    }
    public void removeComment(Comment comment) {
        if(sComments == null) {
            sComments = new ArrayList<>();
        }
        sComments.remove(comment);
    }
    public List<Comment> getComments() {
        if(sComments == null) {
            sComments = new ArrayList<>();
        }
        return sComments;
    }

    public void clearComments() { sComments = null; }
}
