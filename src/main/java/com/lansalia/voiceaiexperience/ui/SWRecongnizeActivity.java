/*
 * Shows the users returned by VPRCSDK.getUsers() in a RecyclerView, and lets the user add one
 * (name dialog, then RegisterActivity), delete one (confirm dialog, then removeuser) or start
 * SWRecongnize2Activity. The adapter reads getUsers() directly on every count and bind. initv
 * refreshes the header count, the empty or non-empty layout and the adapter. It runs in onCreate,
 * after any started activity returns, and when a delete completes. initEvent must run before
 * initv, because initv notifies the adapter that initEvent creates.
 */
package com.lansalia.voiceaiexperience.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.T;
import com.lansalia.vprcjavasdk.Response;
import com.lansalia.vprcjavasdk.VPRCSDK;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SWRecongnizeActivity extends BaseTwoActivity {
    private Toolbar mToolbar;
    private Button mToregister;
    private RelativeLayout mEmptylay;
    private ImageView mIcon;
    private LinearLayout mNoemptylay;
    private TextView mTextTt;
    private RecyclerView mRecycleview;
    private LinearLayout mLay;
    /**
     * Created in initEvent. initv calls notifyDataSetChanged on it, so it must exist before initv
     * first runs.
     */
    RecyclerView.Adapter adapter;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swrecongnize);
        initView();
        mToolbar.setNavigationOnClickListener(view->finish());
        mToolbar.inflateMenu(R.menu.icon_add);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                myShowDialog2();
                // Any menu item opens the add-user dialog. Returning false reports the click as
                // not consumed.
                return false;
            }
        });
        initEvent();
        initv();
    }

    private android.app.AlertDialog dialog2;
    /**
     * The dialog is built once and reused. Its width is set to 80% of the display width after
     * show(). After 100 ms the soft keyboard is requested for the name field, and the window is
     * moved to y = -200.
     */
    private void myShowDialog2() {
        if (dialog2 == null) {
            dialog2 = createDialog2(this);
        }
        dialog2.getWindow().setBackgroundDrawable(new ColorDrawable());
        dialog2.setCanceledOnTouchOutside(true);
        dialog2.show();
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = dialog2.getWindow().getAttributes();
        layoutParams.width = (int) (display.getWidth() * 0.8);//设置dialog宽度为屏幕的80%
        layoutParams.y = 0;//设置Dialog距离底部的距离
        dialog2.getWindow().setAttributes(layoutParams);
        // edit is assigned in createDialog2, which has run by this point. Clearing it keeps a
        // previous name from reappearing.
        edit.setText("");
        edit.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(edit, 0);
                WindowManager.LayoutParams layoutParams = dialog2.getWindow().getAttributes();
                layoutParams.y = -200;//设置Dialog距离底部的距离
                dialog2.getWindow().setAttributes(layoutParams);
            }
        }, 100);
    }
    private Dialog dialog;
    /**
     * Adapter position captured when a row's delete icon is tapped; the cancel listener resets it
     * to -1.
     */
    private int deletetheposition;
    private void myShowDialog(int i) {
        deletetheposition=i;
        if (dialog == null) {
            dialog = createDialog(this);
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        //获取屏幕宽高
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = (int) (display.getWidth() * 0.8);//设置dialog宽度为屏幕的80%
        dialog.getWindow().setAttributes(layoutParams);
        // Registered again on every show, replacing the earlier listener. Both dialog buttons
        // close through cancel(), so this reset runs after every confirm or dismiss.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                deletetheposition=-1;
            }
        });
    }

    private View sure;
    private View cancel;
    /**
     * Inflates the delete-confirmation layout. The confirm button deletes the stored position and
     * the cancel button only closes the dialog.
     */
    public Dialog createDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.deleteuserdialog, null);
        sure = view.findViewById(R.id.sure);
        sure.setOnClickListener(new View.OnClickListener() {//删除
            @Override
            public void onClick(View v) {
                    // Must run before dialog.cancel(), because cancelling fires the listener that
                    // sets deletetheposition to -1.
                    deleteuser(deletetheposition);
                dialog.cancel();
            }
        });
        cancel=view.findViewById(R.id.cancel);
        cancel.setOnClickListener(v -> {
            dialog.cancel();
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        dialog = builder.create();
        return dialog;
    }
    private View sure2;
    private EditText edit;

    public android.app.AlertDialog createDialog2(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.adduserdialog, null);
        sure2 = view.findViewById(R.id.sure);
        edit=view.findViewById(R.id.edit);
        textwatcher=new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int before, int count) {
                StringBuilder builder = new StringBuilder();
                Pattern emoji = Pattern.compile("[\u4e00-\u9fa5 a-zA-Z0-9]");
                Matcher emojiMatcher = emoji.matcher(charSequence.toString());
                while (emojiMatcher.find()){
                    builder.append(emojiMatcher.group());
                }
                if(!builder.toString().equals(charSequence.toString())){
                    edit.setText(builder.toString());
                    edit.setSelection(edit.length());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        edit.addTextChangedListener(textwatcher);
        sure2.setOnClickListener(new View.OnClickListener() {//注册
            @Override
            public void onClick(View v) {
                // The trimmed name must be non-empty and pass the SDK's username check. It is then
                // passed to RegisterActivity with request code 12, whose return reruns initv.
                String name=edit.getText().toString().trim();
                if("".equals(name)){
                    T.showToast(getString(R.string.toast_namenonull));
                    return;
                }
                if(!VPRCSDK.getInstance().isValidateUsername(name)){
                    T.showToast(getString(R.string.hint_name));
                    return;
                }
                Intent intent=new Intent(SWRecongnizeActivity.this,RegisterActivity.class);
                intent.putExtra("username",edit.getText().toString().trim());
                startActivityForResult(intent,12);
                dialog2.cancel();
            }
        });
        cancel2=view.findViewById(R.id.cancel);
        cancel2.setOnClickListener(v -> {
            dialog2.cancel();
        });
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setView(view);
        dialog2 = builder.create();
        return dialog2;
    }
    private View cancel2;
    private TextWatcher textwatcher;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        initv();
    }
public static final SimpleDateFormat sdf=new SimpleDateFormat("yyyy-mm-dd HH:mm");
    /**
     * mTextTt is null until initView runs, so the guard makes an early call do nothing. A null
     * user list counts as 0 in the header and as empty for the layout switch.
     */
    private void initv() {
        if(mTextTt==null){
            return;
        }
        String cont=VPRCSDK.getInstance().getUsers()==null?"0":""+VPRCSDK.getInstance().getUsers().size();
        // The count is substituted into the swrecongnizehint_tt format string, and the result is
        // rendered as HTML.
        mTextTt.setText(Html.fromHtml(String.format(getResources().getString(R.string.swrecongnizehint_tt),cont)));

        boolean isempty=VPRCSDK.getInstance().getUsers()==null||VPRCSDK.getInstance().getUsers().size()==0;
        showIsEmpty(isempty);
        if(VPRCSDK.getInstance().getUsers()!=null){
            int i=VPRCSDK.getInstance().getUsers().size();
        }
        adapter.notifyDataSetChanged();
    }
    /**
     * i indexes getUsers() as it was at bind time. The callback reports the outcome and refreshes
     * the list in both the success and the failure case.
     */
    private void deleteuser(int i) {
        System.out.println("deleheposition"+i);
        VPRCSDK.getInstance().removeuser(VPRCSDK.getInstance().getUsers().get(i).getClientid(), new Response() {
            @Override
            public void response(String result, Throwable e) {
                if(e==null){
                    T.showToast(getString(R.string.deletesuccess));
                }else{
                    T.showToast(getString(R.string.delete_failed));
                }
                initv();
            }
        });
    }
    private void initEvent() {
        // showIsEmpty disables this button when there are no users, so recognition can only be
        // started with at least one user.
        mToregister.setOnClickListener(view -> {
            startActivity(new Intent(this,SWRecongnize2Activity.class));
        });
        mIcon.setOnClickListener(v->myShowDialog2());

        mRecycleview.setLayoutManager(new LinearLayoutManager(this));
        adapter=new MAdapter(this);
        mRecycleview.setAdapter(adapter);
    }

    private class MAdapter extends RecyclerView.Adapter<ViewHolder> {
        Context context;

        public MAdapter(Context context) {
            this.context = context;
        }

        @Override
        public @NonNull
        ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(context).inflate(R.layout.user_item, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            // Drops the last 7 characters of create_time; for example, a 26-character value shows
            // its first 19. Null or values of 7 characters or fewer show only the prefix.
            String tx=VPRCSDK.getInstance().getUsers().get(i).getCreate_time();
            String time="";
            if(tx!=null&&tx.length()>7){
                time=tx.substring(0,tx.length()-7);
            }
            viewHolder.mTime.setText(context.getResources().getString(R.string.prefix_time)+time);
            String username=VPRCSDK.getInstance().getUsers().get(i).getClient_name();
            // Same "Master" mapping (any case) as the name shown on the result screen.
            username="Master".equalsIgnoreCase(username)?getString(R.string.master):username;
            viewHolder.mUsername.setText(username);
            // The bound position i is captured here and becomes deletetheposition when the confirm
            // dialog opens.
            viewHolder.mDelete.setOnClickListener(v->{
                myShowDialog(i);
            });
        }

        @Override
        public int getItemCount() {
            // A null user list yields zero rows, matching the empty state that initv shows.
            return VPRCSDK.getInstance().getUsers()==null?0:VPRCSDK.getInstance().getUsers().size();
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mUsername;
        private TextView mTime;
        private ImageView mDelete;
        public ViewHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View itemView) {
            mUsername=itemView.findViewById(R.id.username);
            mTime=itemView.findViewById(R.id.time);
            mDelete=itemView.findViewById(R.id.delete);
        }
    }

    /**
     * True shows the empty layout with the bg drawable and disables mToregister. False shows the
     * list layout with the setting_bg colour and enables it.
     */
    private void showIsEmpty(boolean isempty) {
        if(isempty){//没有数据
            mLay.setBackgroundResource(R.drawable.bg);
            mEmptylay.setVisibility(View.VISIBLE);
            mNoemptylay.setVisibility(View.GONE);
            mToregister.setEnabled(false);

        }else{//有数据
            mEmptylay.setVisibility(View.GONE);
            mNoemptylay.setVisibility(View.VISIBLE);
            mToregister.setEnabled(true);
            mLay.setBackgroundColor(getResources().getColor(R.color.setting_bg));
        }
    }

    private void initView() {
        mLay=findViewById(R.id.lay);
        mToolbar=findViewById(R.id.toolbar);
        mEmptylay=findViewById(R.id.emptylay);
        mIcon=findViewById(R.id.icon);
        mNoemptylay=findViewById(R.id.noemptylay);
        mTextTt=findViewById(R.id.text_tt);
        mRecycleview=findViewById(R.id.recycleview);
        mToregister=findViewById(R.id.toregister);
    }
}
