/*
 * Stand-in for the app's back-end: the placeholder images its data names, listed in data/images.json (URL, size,
 * colour) and served as plain solid PNGs drawn here.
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
                BufferedImage png = new BufferedImage(image.getInt("width"), image.getInt("height"),
                        BufferedImage.TYPE_INT_RGB);
                int rgb = Integer.parseInt(image.getString("color"), 16);
                for (int y = 0; y < png.getHeight(); y++) {
                    for (int x = 0; x < png.getWidth(); x++) {
                        png.setRGB(x, y, rgb);
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(png, "png", out);
                call.send(200, "image/png", out.toByteArray());
                return true;
            }
        }
        return false;
    }
}
