package app.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.garrolix.libs.android.plugins.R;

/**
 * Shows a QR code to scan with another phone (WeChat / Alipay payment, WeChat login) under a
 * title. Cancelling (back key or a touch outside) goes to the cancel listener.
 */
public class PayQrDialog extends AppCompatDialog {
    private TextView titleView = null;
    private ImageView qrView = null;

    public PayQrDialog(Activity activity) {
        super(activity);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lib_plugins_dialog_pay_qr);
        titleView = findViewById(R.id.tv_title);
        qrView = findViewById(R.id.iv_qrcode);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * @param bitmap the QR code; null clears it
     */
    public void setQrBitmap(Bitmap bitmap) {
        qrView.setImageBitmap(bitmap);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
