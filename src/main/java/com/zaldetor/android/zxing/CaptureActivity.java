// The project's older scanner screen; it now behaves exactly like the com.ertanhydro.zxing scanner.
package com.zaldetor.android.zxing;

public class CaptureActivity extends com.ertanhydro.zxing.CaptureActivity {
}
