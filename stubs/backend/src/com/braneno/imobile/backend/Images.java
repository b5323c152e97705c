/*
 * Stand-in for the app's back-end: the placeholder images its data names, listed in data/images.json (URL, size,
 * colour) and served as plain solid PNGs drawn here; the service handler's images are drawn here too.
 */
package com.braneno.imobile.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

class Images {

    /** Serves the image images.json lists for the call's host and path; false when none is listed. */
    static boolean serve(Call call) throws Exception {
        JSONArray images = Backend.data("images").getJSONArray("images");
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            if (image.getString("url").replaceFirst("^https?://", "").equals(call.host() + call.path())) {
                png(call, image.getInt("width"), image.getInt("height"),
                        Integer.parseInt(image.getString("color"), 16));
                return true;
            }
        }
        return false;
    }

    /** Answers a solid PNG of the size and colour. */
    static void png(Call call, int width, int height, int rgb) throws Exception {
        BufferedImage png = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                png.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(png, "png", out);
        call.send(200, "image/png", out.toByteArray());
    }
}
