/*
 * Separates list rows with a gray bar. It reserves a gap above every row except the first, and
 * draws a bar under each visible row except the last one on screen.
 */
package quabenia.midi3d;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);

        // the first item doesn't get divider
        if (position == 0) {
            return;
        }

        // Four pixels of space above this row, where onDraw paints the previous row's bar.
        outRect.top = 4;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();

        // The loop stops one short of the child count, so the last visible row gets no bar, and
        // with zero or one child nothing is drawn.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            int top = child.getBottom() + params.bottomMargin;

            Paint paint = new Paint();
            paint.setColor(Color.rgb(187, 187, 187));
            paint.setStrokeWidth(3); //set stroke width

            c.drawRect(left, top, right, top + 5, paint);
        }
    }
}
