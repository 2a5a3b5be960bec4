// Stand-in for poihelper's SimpleWord2Html (com.vizhen.poihelper), which no registry serves here. It converts a
// Word .doc file to an HTML file with Apache POI's WordToHtmlConverter, writing embedded pictures to a folder.
package com.vizhen.poihelper;

import org.apache.poi.hwpf.HWPFDocumentCore;
import org.apache.poi.hwpf.converter.PicturesManager;
import org.apache.poi.hwpf.converter.WordToHtmlConverter;
import org.apache.poi.hwpf.converter.WordToHtmlUtils;
import org.apache.poi.hwpf.usermodel.PictureType;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class SimpleWord2Html {
    private final String mDocPath;
    private final String mHtmlPath;
    private final String mPicturesDir;

    /** docPath: the .doc to read; htmlPath: the HTML file to write; picturesDir: where embedded pictures go. */
    public SimpleWord2Html(String docPath, String htmlPath, String picturesDir) {
        mDocPath = docPath;
        mHtmlPath = htmlPath;
        mPicturesDir = picturesDir;
    }

    /** Converts the document; returns false, without throwing, when it cannot be read or written. */
    public boolean word2Html() {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(mDocPath);
            HWPFDocumentCore wordDocument = WordToHtmlUtils.loadDoc(in);
            WordToHtmlConverter converter = new WordToHtmlConverter(
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
            converter.setPicturesManager(new PicturesManager() {
                @Override
                public String savePicture(byte[] content, PictureType pictureType, String suggestedName,
                        float widthInches, float heightInches) {
                    File picture = new File(mPicturesDir, suggestedName);
                    OutputStream pictureOut = null;
                    try {
                        pictureOut = new FileOutputStream(picture);
                        pictureOut.write(content);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        closeQuietly(pictureOut);
                    }
                    return picture.getAbsolutePath();
                }
            });
            converter.processDocument(wordDocument);

            out = new FileOutputStream(mHtmlPath);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "html");
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            transformer.transform(new DOMSource(converter.getDocument()), new StreamResult(out));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
