/*
 * The stub backend's pictures that the main page shows (and the picture preview downloads): the store's
 * "pictures" list, each {file, width, height, color}, served as a PNG of that size and colour at
 * http://img.worksite.example/<file>. Other files pass to the other routes.
 */
package backend;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import backend.StubServer.Response;

public class StartWebApi
{
    static void register()
    {
        StubServer.route("img.worksite.example/", request -> {
            JSONObject picture = Store.find("pictures", "file", request.path.substring(1));
            if (picture == null)
                return null;
            BufferedImage image = new BufferedImage(picture.getInt("width"), picture.getInt("height"), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(new Color(Integer.parseInt(picture.getString("color"), 16)));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return Response.bytes("image/png", png.toByteArray());
        });
    }
}
