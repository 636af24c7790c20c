package app.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.BindException;
import java.net.URLConnection;

import app.util.AssetFiles;
import app.util.FileResources;
import vd.a_2;

public final class FileRequestHandler extends a_2 {

    public static FileRequestHandler instance;

    public static FileRequestHandler getInstance() {
        if (instance == null) {
            instance = new FileRequestHandler();
        }
        return instance;
    }

    @Override
    public final m_2 e(l_2 l) {
        String url = ((k_2) l).f;
        FileInputStream fis = null;
        try {
            File file = new File(url);
            if (!file.exists()) {
                file = new File(FileResources.getFilesDirPath() + url);
                if (!file.exists()) {
                    file = new File(AssetFiles.resolveAssetPath(url));
                }
            }
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (fis == null) {
            return c(m_2.d_2.NOT_FOUND, "Not found");
        }

        String mime = URLConnection.getFileNameMap().getContentTypeFor(url);
        return new m_2(m_2.d_2.OK, mime, fis, -1L);
    }


    public static int port = 18618;

    public FileRequestHandler() {
        super(port);
    }

    @Override
    public final void f() {
        try {
            // super.f() can throw BindException without declaring it
            if (false) {
                throw (BindException) null;
            }
            super.f();
        } catch (BindException e) {
            instance = null;
            port++;
            getInstance().f();
        }
    }
}
