/*
 * Renders a PDF from the Download folder of external storage into an ImageView with PdfRenderer,
 * one page at a time. setFileName and setTitle must be called before the view is created, since
 * onViewCreated reads both. Only one page is held open at a time. The page, renderer and file
 * descriptor are closed when the view is destroyed.
 */
package py.com.mambo.analiza;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Shows one page at a time of Download/fileName on external storage, with previous and next.
 */
public class PdfRendererBasicFragment extends Fragment implements View.OnClickListener {

    private String fileName;
    private String title;
    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer pdfRenderer;
    /**
     * PdfRenderer allows one open page at a time, so showPage closes this one before opening
     * another.
     */
    private PdfRenderer.Page currentPage;
    private ImageView imageView;
    private Button buttonPrevious;
    private Button buttonNext;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pdf_renderer_basic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.titulo)).setText(title);
        imageView = (ImageView) view.findViewById(R.id.image);
        buttonPrevious = (Button) view.findViewById(R.id.previous);
        buttonNext = (Button) view.findViewById(R.id.next);
        buttonPrevious.setOnClickListener(this);
        buttonNext.setOnClickListener(this);
        try {
            File file = new File(Environment.getExternalStorageDirectory(), "Download/" + fileName);
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(fileDescriptor);
            showPage(0);
        } catch (IOException e) {
            Log.e("PDF", "No se pudo abrir " + fileName, e);
            Toast.makeText(getActivity(), "No se pudo abrir el resultado", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroyView() {
        // Closed in reverse order of opening: page, then renderer, then descriptor; any of them
        // may be null if opening failed.
        try {
            if (currentPage != null) {
                currentPage.close();
            }
            if (pdfRenderer != null) {
                pdfRenderer.close();
            }
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    private void showPage(int index) {
        if (currentPage != null) {
            currentPage.close();
        }
        currentPage = pdfRenderer.openPage(index);
        // The bitmap matches the page size in points, one pixel per point; an A4 page of 595 by
        // 842 points gives a 595 by 842 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
        // Filled white first because rendering draws onto the existing pixels, and a transparent
        // background would show through.
        bitmap.eraseColor(Color.WHITE);
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        imageView.setImageBitmap(bitmap);
        // With 3 pages, index 0 disables previous and index 2 disables next, so onClick never
        // moves outside 0 to 2.
        buttonPrevious.setEnabled(index > 0);
        buttonNext.setEnabled(index + 1 < pdfRenderer.getPageCount());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.previous) {
            showPage(currentPage.getIndex() - 1);
        } else if (view.getId() == R.id.next) {
            showPage(currentPage.getIndex() + 1);
        }
    }
}
