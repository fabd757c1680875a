// Stand-in for the unserved Sceneform (Streem fork) library: only the members this app calls.
// The view is inflated but not drawn into the scene.
package pro.streem.ar.sceneform.rendering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.concurrent.CompletableFuture;

public class ViewRenderable extends Renderable {
    private final View view;
    private final ViewSizer sizer;

    private ViewRenderable(View view, ViewSizer sizer) {
        this.view = view;
        this.sizer = sizer;
    }

    public View getView() {
        return view;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Context context;
        private int layoutResourceId;
        private ViewSizer sizer;

        public Builder setView(Context context, int layoutResourceId) {
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            return this;
        }

        public Builder setSizer(ViewSizer sizer) {
            this.sizer = sizer;
            return this;
        }

        /** Inflates the layout; the future completes at once, or exceptionally if inflation fails. */
        public CompletableFuture<ViewRenderable> build() {
            CompletableFuture<ViewRenderable> result = new CompletableFuture<>();
            try {
                View view = LayoutInflater.from(context).inflate(layoutResourceId, null);
                result.complete(new ViewRenderable(view, sizer));
            } catch (RuntimeException e) {
                result.completeExceptionally(e);
            }
            return result;
        }
    }
}
