/*
 * Tests the object screens of a place: ObjetoActivity lists objects, CadObjeto edits one along
 * with its picture, and CadCampanha posts a new object with a title, a text and an optional photo.
 * Pictures come from StoreEditTest.takePicture, which answers a camera request with a 1000x800
 * PNG, or from a result intent that points at a text file that does not decode. The class-wide
 * FileImageDecoder shadow lets ImageView decode the cached picture files that the rows show.
 * loaded, text and row read the object list, which holds two rows, and the text of views.
 */
package com.evrano.oneapp.publicity.objeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrano.oneapp.AppTest;
import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.publicity.campaign.CampaignActivity;
import com.evrano.oneapp.publicity.store.StoreEditTest;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;

@Config(shadows = ObjetoTest.FileImageDecoder.class)
public class ObjetoTest extends AppTest {

    /**
     * The object rows show cached pictures through ImageView.setImageURI; SDK 35 opens them with
     * ImageDecoder.nCreate(FileDescriptor, long, ...), which Robolectric 4.18.1 leaves unshadowed:
     * read the file as a stream instead.
     */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        /**
         * Wraps the descriptor in a FileInputStream and hands it to the shadow's stream-based
         * nCreate, so the picture is decoded from the file's bytes.
         */
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                ImageDecoder.Source src) throws IOException {
            return ShadowImageDecoder.nCreate(new FileInputStream(fd), null, preferAnimation, src);
        }
    }

    @Test
    public void placeObjectIsEditedWithAPictureAndCadCampanhaPostsOne() throws Exception {
        // With store id "1", the campaign list shows two rows, and row 1 is the place whose click
        // starts ObjetoActivity with Place_ID "1".
        App.Loja_ID = "1";
        Activity campaigns = Robolectric.buildActivity(CampaignActivity.class).setup().get();
        ListView places = (ListView) campaigns.findViewById(R.id.list);
        waitFor(() -> places.getAdapter() != null && places.getAdapter().getCount() == 2);
        places.performItemClick(null, 1, 1);
        Intent toObjects = shadowOf(campaigns).getNextStartedActivity();
        assertEquals("1", toObjects.getStringExtra("Place_ID"));

        ActivityController<ObjetoActivity> ctl = Robolectric.buildActivity(ObjetoActivity.class, toObjects).setup();
        // The place holds two objects: row 0 is titled "Fresh bread", and row 1 shows "English" in
        // obj_list_lang2.
        ListView list = loaded(ctl.get());
        assertEquals("Fresh bread", row(list, 0, R.id.obj_list_titulo));
        assertEquals("English", row(list, 1, R.id.obj_list_lang2));

        list.performItemClick(null, 0, 0);
        // The list stays paused while the editor is open and is resumed after the editor finishes,
        // so it reloads and shows the new title.
        ctl.pause();
        CadObjeto cad = Robolectric.buildActivity(CadObjeto.class, shadowOf(ctl.get()).getNextStartedActivity()).setup().get();
        waitFor(() -> text(cad, R.id.obj_titulo).equals("Fresh bread"));
        // The object's stored picture is 400x300, and after a 1000x800 shot the drawable is still
        // 400x300, so the new picture takes the object's size and not the shot's size.
        assertEquals("400x300", text(cad, R.id.obj_imagem_dimensao));
        ImageView picture = (ImageView) cad.findViewById(R.id.obj_imagem);
        StoreEditTest.takePicture(cad, picture);
        assertEquals(400, picture.getDrawable().getIntrinsicWidth());
        assertEquals(300, picture.getDrawable().getIntrinsicHeight());
        ((EditText) cad.findViewById(R.id.obj_titulo)).setText("Warm bread");
        cad.findViewById(R.id.action_button_next).performClick();
        waitFor(cad::isFinishing);
        ctl.resume();
        waitFor(() -> row(list, 0, R.id.obj_list_titulo).equals("Warm bread"));
        // The image reference of item 0 must begin with the asserted prefix, which shows that the
        // new picture was stored for this object.
        assertTrue(((ObjetoListItens) list.getAdapter().getItem(0)).getImage().startsWith("CPO13"));

        Activity post = Robolectric.buildActivity(CadCampanha.class).setup().get();
        EditText title = (EditText) post.findViewById(R.id.titulo);
        // The click with an empty title only sets an error on the field, so the second click is
        // the one that posts.
        post.findViewById(R.id.inserir).performClick();
        assertEquals("Insert Title!", title.getError().toString());
        title.setText("Hot coffee");
        ((EditText) post.findViewById(R.id.texto)).setText("From 6am");
        post.findViewById(R.id.inserir).performClick();
        // The post shows a dialog while it runs, so the dialog being dismissed marks the end of
        // the request.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // A fresh ObjetoActivity for the same place still loads two rows, with the posted object
        // first.
        ListView again = loaded(Robolectric.buildActivity(ObjetoActivity.class, toObjects).setup().get());
        assertEquals("Hot coffee", row(again, 0, R.id.obj_list_titulo));
        assertEquals("From 6am", row(again, 0, R.id.obj_list_texto));
    }

    @Test
    public void unreadablePicturesLeaveTheImageAndANewObjectKeepsThePictureSize() throws Exception {
        // Robolectric's BitmapFactory makes a bitmap of anything unless told to refuse what is no image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // A new temporary .txt file is empty, so it cannot decode as an image, and it serves as a
        // gallery result that fails.
        Intent notAPicture = new Intent().setData(Uri.fromFile(File.createTempFile("note", ".txt")));
        // Obj_ID "13" opens an existing object whose picture size is 400x300.
        CadObjeto cad = Robolectric.buildActivity(CadObjeto.class, new Intent().putExtra("Obj_ID", "13")).setup().get();
        waitFor(() -> text(cad, R.id.obj_imagem_dimensao).equals("400x300"));
        ImageView picture = (ImageView) cad.findViewById(R.id.obj_imagem);
        Drawable before = picture.getDrawable();
        // A result for request 2 with the text file, and one for request 1 with no data before any
        // camera was started, both leave the drawable as it was, the very same object.
        shadowOf(cad).callOnActivityResult(2, Activity.RESULT_OK, notAPicture);
        shadowOf(cad).callOnActivityResult(1, Activity.RESULT_OK, null);
        assertSame(before, picture.getDrawable());

        // An empty Obj_ID with a Place_ID creates a new object with no stored size, so the
        // 1000x800 shot keeps its width of 1000.
        CadObjeto fresh = Robolectric.buildActivity(CadObjeto.class, new Intent().putExtra("Obj_ID", "").putExtra("Place_ID", "1")).setup().get();
        waitFor(() -> fresh.findViewById(R.id.myProgress).getVisibility() == View.GONE);
        ImageView shot = (ImageView) fresh.findViewById(R.id.obj_imagem);
        StoreEditTest.takePicture(fresh, shot);
        assertEquals(1000, shot.getDrawable().getIntrinsicWidth());

        // CadCampanha: the screen is re-created while the camera is open, and the photo still loads.
        ActivityController<CadCampanha> post = Robolectric.buildActivity(CadCampanha.class).setup();
        shadowOf(post.get()).callOnActivityResult(2, Activity.RESULT_OK, notAPicture);
        post.get().findViewById(R.id.imagem).performClick();
        // Item 0 of the picture dialog is the camera choice, and the started intent names the
        // output file in EXTRA_OUTPUT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Uri photo = shadowOf(post.get()).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo file is written only after recreate, so the new instance must still know the
        // output path to load the picture on result 1; a 10x10 shot shows that this screen keeps
        // the full size.
        post.recreate();
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(post.get()).callOnActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(10, ((ImageView) post.get().findViewById(R.id.imagem)).getDrawable().getIntrinsicWidth());
    }

    /**
     * Returns only when the object list holds exactly two rows; with any other count the waitFor
     * condition never holds.
     */
    private static ListView loaded(Activity objects) {
        ListView list = (ListView) objects.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return list;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
