/*
 * Singleton that shows a single custom toast and a single loading dialog at a time. Each new toast
 * cancels the previous one but reuses the same inflated view, and each new loading dialog
 * dismisses the old one before a new one is built. The int and two-argument overloads resolve
 * string resources and default cancelable to true before calling the main methods.
 */
package com.vallerex.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.vallerex.R;

import java.lang.ref.WeakReference;

/**
 * @Description:通用操作提示 （单例）
 */
public class HHTipUtils {

    public Toast toast;
    public View toastView;
    public TextView toastText;
    public WeakReference<Context> contextRef = new WeakReference<>(null);
    /**
     * Created lazily by getInstance on first use, with no locking.
     */
    public static HHTipUtils instance;
    public Dialog progressDialog;
    public TextView progressMessage;

    public static HHTipUtils getInstance(){
        if (instance==null){
            instance = new HHTipUtils();
        }
        return instance;
    }

    /*关闭加载窗*/
    public void dismissProgressDialog(){
        // The field is cleared only when the dialog was showing; a dialog that is not showing
        // stays referenced. Exceptions are ignored.
        try {
            if (progressDialog!=null&&progressDialog.isShowing()){
                progressDialog.dismiss();
                progressDialog=null;
            }
        } catch (Exception e) {

        }
    }
    public boolean progressDialogIsShowing(){
        return progressDialog != null && progressDialog.isShowing();
    }

    /*加载窗*/
    public void showProgressDialog(Context context, String message, boolean cancelable) {
        try {
            // Any open dialog is dismissed first, so a call with a non-Activity context still
            // closes the old dialog and then shows nothing.
            contextRef = new WeakReference<>(context);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Only an Activity context can show the dialog; for any other context, or a null one,
            // the method returns without a dialog.
            if (contextRef.get() == null || !(contextRef.get() instanceof Activity)) {
                return;
            }
            progressDialog = new Dialog(contextRef.get(), R.style.hh_dialog_style);
            View view = View.inflate(contextRef.get(), R.layout.loading, null);
            progressMessage = view.findViewById(R.id.loading_msg);
            progressDialog.setContentView(view);
            // An empty or null message keeps whatever text the loading layout defines.
            if (!TextUtils.isEmpty(message)) {
                progressMessage.setText(message);
            }
            progressDialog.show();
            // The flag is set only through setCanceledOnTouchOutside, so it controls touches
            // outside the dialog and nothing else. Any exception in this method is ignored.
            progressDialog.setCanceledOnTouchOutside(cancelable);
        } catch (Exception e) {

        }
    }

    /*消息提示  参数为Context对象*/
    public void showToast(Context context, String msg) {
        // The application context is used for both inflation and the Toast, so no Activity is
        // referenced; a null context throws here.
        context = context.getApplicationContext();
        // The view is inflated once and reused by every later toast.
        if (toastView == null) {
            toastView = View.inflate(context, R.layout.toast_custom, null);
            toastText = toastView.findViewById(R.id.tv_toast_content);
        }
        // The previous toast is cancelled so a new message replaces it instead of waiting behind
        // it.
        if (toast != null) {
            toast.cancel();
        }
        toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastView);
        toastText.setText(msg);
        toast.show();
    }

    public void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public void showProgressDialog(Context context, int resId) {
        showProgressDialog(context, context.getString(resId), true);
    }
    public void showProgressDialog(Context context, int resId, boolean cancelable){
        showProgressDialog(context,context.getString(resId),cancelable);
    }
    public void showProgressDialog(Context context, String message) {
        showProgressDialog(context, message, true);
    }

}
