/*
 * Checks what the QR scanner screen does with a decoded preview frame. A product link opens that
 * product's detail and closes the scanner, plain text is toasted, a web link is handed to
 * WebShowActivity, and a frame with no code leaves it waiting. scan builds each frame by hand and
 * pushes it through the shadow camera, so the scanner must be set up before scan reads its camera
 * field.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import cn.lorlavik.tekismmall.activity.ProductDetailActivity;
import cn.lorlavik.tekismmall.activity.QRCodeCaptureActivity;
import cn.lorlavik.tekismmall.activity.WebShowActivity;
import cn.lorlavik.tekismmall.model.ProductDetailModel;

public class ScanJobTest extends AppTest {

    @Test
    public void aProductCodeOpensTheProduct() throws Exception {
        QRCodeCaptureActivity activity = Robolectric.buildActivity(QRCodeCaptureActivity.class).setup().get();
        scan(activity, "lorlavik://product/3");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
        // The product id 3 from the link arrives inside the serialized detail model, not as a
        // plain extra.
        assertEquals(3, ((ProductDetailModel) next.getSerializableExtra("PRODUCT_DETAIL_DATA")).getId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFrameWithoutACodeIsSkippedTextIsShownAndALinkIsBrowsed() throws Exception {
        QRCodeCaptureActivity activity = Robolectric.buildActivity(QRCodeCaptureActivity.class).setup().get();
        // A blank frame decodes to nothing, so the scanner keeps running.
        scan(activity, null);
        assertFalse(activity.isFinishing());
        scan(activity, "特科芯 SSD");
        assertEquals("特科芯 SSD", toast());
        // Plain text is only shown: no screen is started, yet the scanner still closes.
        assertNull(nextStarted(activity));
        assertTrue(activity.isFinishing());

        // A fresh scanner is needed because the first one is already finishing.
        QRCodeCaptureActivity other = Robolectric.buildActivity(QRCodeCaptureActivity.class).setup().get();
        scan(other, "https://m.shop.example/a.htm");
        Intent next = shadowOf(other).getNextStartedActivity();
        assertEquals(WebShowActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://m.shop.example/a.htm", next.getStringExtra("url"));
    }

    /** Feeds the camera one NV21 preview frame, white or holding a QR code of the text. */
    private static void scan(QRCodeCaptureActivity activity, String text) throws Exception {
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size luma plane followed by interleaved chroma at half its size. For
        // example, a 640x480 preview gives 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Luma 255 everywhere, with chroma 128 after the luma plane, gives a white, colourless
        // picture.
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            // The 300x300 code is centred, so a 640x480 preview puts it at left 170, top 90. A
            // preview narrower or shorter than 300 makes these negative, and the writes below go
            // out of range.
            int left = (size.width - 300) / 2, top = (size.height - 300) / 2;
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    if (code.get(x, y)) {
                        // Dark modules become black luma pixels, while chroma stays neutral.
                        frame[(top + y) * size.width + left + x] = 0;
                    }
                }
            }
        }
        // Hands the frame to the preview callback the scanner registered on its camera, as a real
        // preview would.
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
