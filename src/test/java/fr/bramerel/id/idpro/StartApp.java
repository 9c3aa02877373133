package fr.bramerel.id.idpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The app's start: `mvn -q test -Dtest=StartApp` starts the stub back end, launches APMainActivity
 * under Robolectric, prints the texts that the home screen shows and draws it to target/home.png.
 */
public class StartApp extends APTestCase {

    @Test
    public void home() throws IOException {
        start();
        settle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== Back end: " + backend.url());
        System.out.println("== Home screen:");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Picture: target/home.png");
    }

    private void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
