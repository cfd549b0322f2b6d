package com.pickerscrollview.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pickerscrollview.bean.Pickers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the picker library's scroll picker, which no registry serves. Written for this
 * project: it draws the items with the selected one centred between two marker lines, and a
 * vertical drag moves the selection one item per row height.
 */
public class PickerScrollView extends View {
    private List<Pickers> data = new ArrayList<>();
    private int selected;
    private float offset;
    private float lastY;
    private final float rowHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PickerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        rowHeight = 36 * density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(density);
    }

    public void setData(List<Pickers> list) {
        data = list;
        selected = 0;
        offset = 0;
        invalidate();
    }

    public void setSelected(int index) {
        if (index >= 0 && index < data.size()) {
            selected = index;
        }
        offset = 0;
        invalidate();
    }

    public Pickers getSelectedPickers() {
        return data.isEmpty() ? null : data.get(selected);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float centreY = getHeight() / 2f;
        float centreX = getWidth() / 2f;
        paint.setColor(Color.rgb(0x19, 0x76, 0xD2));
        canvas.drawLine(0, centreY - rowHeight / 2, getWidth(), centreY - rowHeight / 2, paint);
        canvas.drawLine(0, centreY + rowHeight / 2, getWidth(), centreY + rowHeight / 2, paint);
        for (int i = 0; i < data.size(); i++) {
            float y = centreY + (i - selected) * rowHeight + offset;
            if (y < -rowHeight || y > getHeight() + rowHeight) {
                continue;
            }
            boolean isSelected = i == selected;
            paint.setColor(isSelected ? Color.BLACK : Color.GRAY);
            paint.setTextSize((isSelected ? 20 : 15) * density);
            canvas.drawText(data.get(i).getShowContent(), centreX, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                // dragging down brings the earlier items to the centre
                while (offset > rowHeight / 2 && selected > 0) {
                    selected--;
                    offset -= rowHeight;
                }
                while (offset < -rowHeight / 2 && selected < data.size() - 1) {
                    selected++;
                    offset += rowHeight;
                }
                break;
            default:
                offset = 0;
        }
        invalidate();
        return true;
    }
}
