/*
 * Lets the user pick how many bombs, from one to four, a cannon block fires, using four bomb
 * buttons and four indicator images in which the first bombCount are lit. A touch on any lit
 * button removes the last bomb and a touch on any unlit one adds the next, so the buttons act as a
 * counter, not as separate toggles. Confirm checks whether growing from at most two bombs to three
 * or more would overlap blocks placed after this one. If it would, confirm raises the activity's
 * warning alert and leaves the panel open; otherwise finish hides the panel and reports the count.
 * The block field must be set before confirm, because the overlap check reads its position and
 * row.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;

import java.util.ArrayList;

public class EditCannonActionView extends RelativeLayout {
    /**
     * Indicator images, index-aligned with bombButtons; both lists hold four entries in the same
     * order.
     */
    ArrayList<ImageView> bombIndicators;
    ArrayList<Button> bombButtons;
    int originCount;
    public BlockView block;
    /**
     * The confirm or cancel button clicked last; finish reads it to choose the result, so finish
     * must come after a click.
     */
    public View clickedView;
    /**
     * Starts at one; the touch listener keeps it between one and four.
     */
    int bombCount = 1;
    OnCannonConfirmListener listener;
    public interface OnCannonConfirmListener{
        void onConfirm(boolean isConfirm, int bombCount);
    }

    public EditCannonActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }
    void initViews(Context context) {
        inflate(context, R.layout.view_edit_cannon, this);
        ((Button) findViewById(R.id.btn_cannon_action_confirm)).setOnClickListener(new CannonActionClickListener());
        ((Button) findViewById(R.id.btn_cannon_action_cancel)).setOnClickListener(new CannonActionClickListener());
        bombButtons = new ArrayList<Button>();
        bombButtons.add(findViewById(R.id.btn_bomb_1));
        bombButtons.add(findViewById(R.id.btn_bomb_2));
        bombButtons.add(findViewById(R.id.btn_bomb_3));
        bombButtons.add(findViewById(R.id.btn_bomb_4));
        bombIndicators = new ArrayList<ImageView>();
        bombIndicators.add(findViewById(R.id.oval_1));
        bombIndicators.add(findViewById(R.id.oval_2));
        bombIndicators.add(findViewById(R.id.oval_3));
        bombIndicators.add(findViewById(R.id.oval_4));
        updateBombViews();
    }
    public void setActionListener(OnCannonConfirmListener _listener) {
        listener = _listener;
    }
    /**
     * 폭탄 뷰 업데이트.
     */
    void updateBombViews() {
        // i walks the indicators in step with the buttons. With bombCount 2, indexes 0 and 1 are
        // tagged on and shown, and 2 and 3 are tagged off and hidden.
        int i = 0;
        for (Button b : bombButtons) {
            // Each call attaches a new touch listener to every button.
            b.setOnTouchListener(new BombTouchListener());
            // The touch listener tests this on/off tag, so the tag and the background must change
            // together.
            b.setTag((bombCount > i) ? ("on") : ("off"));
            b.setBackgroundResource((bombCount > i) ? (R.drawable.img_bomb_s) : (R.drawable.img_bomb_n));
            bombIndicators.get(i).setVisibility((bombCount > i) ? (VISIBLE) : (INVISIBLE));
            i++;
        }
        MaunziLogger.logDebug("originCountCannon:" + originCount);
    }
    /**
     * 캐논 버튼 클릭 리스너
     */
    private class CannonActionClickListener implements OnClickListener {
        @Override
        public void onClick(final View v) {
            // Storing the clicked view lets finish, which may run later after the alert, tell
            // confirm from cancel.
            clickedView=v;
		/*
			폭탄이 2개 이하에서 3개 이상으로 늘어
			뒤 블럭을 지워야 하는 경우에만 경고.
		 */
            if(bombCount>2 && originCount <3 && hasBlocksToDelete() && v.getId()==R.id.btn_cannon_action_confirm){
                MaunziLogger.logDebug("캐논 수정11111111111");
                // Sets entry 2 of the activity's alert flags, then shows the warning with its
                // cancel and confirm buttons visible; the panel stays open and finish is not
                // called here.
                BlockCodingActivity.alertFlags[2]=true;
                BlockCodingActivity.showAlert(R.drawable.icon_warn ,getResources().getString(R.string.warning_cannon_block_delete_title), getResources().getString(R.string.warning_cannon_block_delete_content), ContextCompat.getColor(BlockCodingActivity.instance, R.color.alert_deletealte), true,  getResources().getString(R.string.cancel), getResources().getString(R.string.confirm) , "", View.VISIBLE, View.VISIBLE, View.GONE);
                // Hiding the action bar is posted to the UI thread of the activity instance.
                BlockCodingActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BlockCodingActivity.actionBar.hide();
                    }
                });
            }else{
                MaunziLogger.logDebug("캐논 수 2222222222222");
                // Cancel, a count of two or less, a starting count of three or more, or no
                // overlapped block all finish at once.
                finish();
            }
        }
    }
    /**
     * 편집 종료 후 결과 전달
     */
    public void finish(){
        // Hides the panel and restores the activity's action bar and editing flag, then reports
        // confirmed unless cancel was the clicked view.
        setVisibility(INVISIBLE);
        BlockCodingActivity.actionBar.show();
        BlockCodingActivity.editing = false;
        listener.onConfirm(!(clickedView.getId() == R.id.btn_cannon_action_cancel), bombCount);
    }
    /**
     * 폭탄 터치 리스너  on-off 처리.
     */
    private class BombTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int behindNum;
            // Only the finger release changes the count. Returning false on every path lets the
            // button's own touch handling still run.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (v.getTag().equals("on")) {
                    // The single remaining bomb cannot be removed.
                    if (bombCount == 1) {
                        return false;
                    } else {
                        // The pre-decrement makes behindNum the index of the last lit bomb: with 3
                        // bombs the count becomes 2, and button and indicator 2 turn off.
                        behindNum = --bombCount;//on폭탄 =1개 줄이기.
                        bombButtons.get(behindNum).setBackgroundResource(R.drawable.img_bomb_n);
                        bombButtons.get(bombCount).setTag("off");
                        bombIndicators.get(bombCount).setVisibility(INVISIBLE);
                    }
                } else {
                    if (bombCount == 4) {
                        return false;
                    } else {
                        // The pre-increment followed by index minus one lights the next unlit
                        // bomb: with 2 bombs the count becomes 3 and index 2 turns on.
                        behindNum = ++bombCount;//off폭탄 =1개 증가
                        bombButtons.get(behindNum - 1).setBackgroundResource(R.drawable.img_bomb_s);
                        bombButtons.get(bombCount - 1).setTag("on");
                        bombIndicators.get(bombCount - 1).setVisibility(VISIBLE);
                    }
                }
            }
            return false;
        }
    }
    /**
     * 캐논 블럭 삭제 경고 여부 확인.
     */
    public boolean hasBlocksToDelete(){
        // The cannon spans one block width, or two once it has three or more bombs.
        int blockWidth = BlockCodingActivity.instance.getResources().getDimensionPixelSize(R.dimen.board_block_width);
        if(bombCount>2)blockWidth*=2;
        int blockStart=(int)block.getX();
        int blockEnd = blockStart+blockWidth;
        // The blocks to compare come from the activity's blockIcons entry for this block's index.
        ArrayList<BlockView> blocks = BlockCodingActivity.blockIcons.get(block.getBlockIndex()).blocks;
        boolean result=false;
        for(int i=0;i<blocks.size();i++){
            // Blocks at or left of the cannon's left edge, including any at the same x, are
            // skipped; a block counts when its x lies strictly inside the span. With width 100, x
            // 200 and 3 bombs the end is 400, so a block at 300 counts and one at 400 does not.
            if(blocks.get(i).getX()<=blockStart) continue;
            MaunziLogger.logDebug("chkDeleteBlock 블럭 위치 비교"+blocks.get(i).getX()+"<"+blockEnd);
            if(blocks.get(i).getX()<blockEnd){
                MaunziLogger.logDebug("지울 블럭");
                result=true;
            }
        }
        MaunziLogger.logDebug("chkDeleteBlock:"+result);
        return result;
    }
}
