package components;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.util.AssetFiles;
import app.widget.MarkerMapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

    @Test
    public void deepZoomMapShowsItsTilesWithinItsZoomLimitsAndReportsTheMarkerChosen() throws Exception {
        Units u = new Units();
        AssetFiles.ensureAssetsDirectory();
        File dir = AssetFiles.getCacheFile("pub/maps/city");
        dir.mkdirs();
        Files.write(new File(dir, "city.dzi").toPath(), ("<?xml version=\"1.0\"?><Image xmlns=\"http://schemas.microsoft.com/deepzoom/2008\" "
                + "TileSize=\"256\" Overlap=\"0\" Format=\"png\"><Size Width=\"512\" Height=\"512\"/></Image>").getBytes(StandardCharsets.UTF_8));
        for (int level = 0; level <= 9; level++) {
            int n = level == 9 ? 2 : 1;
            for (int c = 0; c < n; c++) for (int r = 0; r < n; r++) PicturesTest.png(new File(dir, "city_files/" + level + "/" + c + "_" + r + ".png"), Color.RED);
        }
        MarkerMapView map = u.create("map", "{'type':'unit','stype':'imagehd','resources':{'deepzoom':[{'data':'pub/maps/city'}]}}");
        u.set("map", "markers", "{'m1':{'data':{'name':'m1','extent':{'n':10,'e':10,'s':-10,'w':-10}}}}");
        u.set("map", "minZoom", "1");
        u.set("map", "maxZoom", "3");
        u.show(map, 400, 400);
        assertNotNull(map.tileView);
        assertEquals(1f, map.tileView.getMinZoomLevel(), 0.01);
        map.tileView.setZoomLevel(12);
        assertEquals(3.99f, map.tileView.getZoomLevel(), 0.01);
        assertTrue(u.waitFor(() -> u.draw().getPixel(200, 200) == Color.RED));
        u.set("map", "defMarker", "'m1'");
        u.layout();
        assertTrue(u.sent("window.core.triggerEvent('map', 'MARKER', ['m1'])"));
    }
}
