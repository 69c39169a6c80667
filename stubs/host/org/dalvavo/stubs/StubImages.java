// Stand-in for the pictures behind the outside web servers (search engines, Picasa, Flickr,
// Facebook): a folder of image files whose names are matched against queries, grouped into
// albums, and served whole or scaled down. Without a folder, a small one is drawn at start.
package org.dalvavo.stubs;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

class StubImages {

    static class Image {
        int id;
        String name;
        String secret;
        File file;
        int width;
        int height;
        /** A file whose name holds the word "video" stands for a video (YouTube); the rest are photos. */
        boolean video;
        List<String> words;
    }

    static class Album {
        int id;
        String name;
        List<Image> images = new ArrayList<Image>();
    }

    /** Longest side of each size letter the answers use in image URLs; 0 is the file itself. */
    static final Map<String, Integer> SIZES = new LinkedHashMap<String, Integer>();

    static {
        String[] letters = { "s", "t", "q", "m", "n", "z", "b", "o", "1", "2", "4" };
        int[] sides = { 75, 100, 150, 240, 320, 640, 1024, 0, 140, 280, 900 };
        for (int i = 0; i < letters.length; i++) {
            SIZES.put(letters[i], sides[i]);
        }
    }

    final List<Image> images = new ArrayList<Image>();

    /** Photos grouped by the first word of their names, in name order. */
    final List<Album> albums = new ArrayList<Album>();

    StubImages(File dir) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        Map<String, Album> byWord = new LinkedHashMap<String, Album>();
        for (File file : files) {
            BufferedImage picture = file.isFile() ? ImageIO.read(file) : null;
            if (picture == null) {
                continue;
            }
            Image image = new Image();
            image.id = images.size() + 1;
            image.file = file;
            image.name = file.getName().replaceFirst("\\.[^.]*$", "");
            image.secret = String.format("%08x", image.name.hashCode());
            image.width = picture.getWidth();
            image.height = picture.getHeight();
            image.words = words(image.name);
            image.video = image.words.contains("video");
            images.add(image);
            if (!image.video) {
                String first = image.words.get(0);
                Album album = byWord.get(first);
                if (album == null) {
                    album = new Album();
                    album.id = 5000 + byWord.size() + 1;
                    album.name = Character.toUpperCase(first.charAt(0)) + first.substring(1);
                    byWord.put(first, album);
                    albums.add(album);
                }
                album.images.add(image);
            }
        }
    }

    /**
     * Lower-case words of a text; tokens holding ':' are operators (boost:popular, isz:l), not words.
     */
    static List<String> words(String text) {
        List<String> words = new ArrayList<String>();
        for (String token : text.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!token.contains(":")) {
                for (String word : token.split("[^\\p{L}\\p{N}]+")) {
                    if (word.length() > 0) {
                        words.add(word);
                    }
                }
            }
        }
        return words;
    }

    /**
     * Photos (or videos) whose names hold every word of the query; none for a query without words.
     * sizeClass is "l", "m" or "s" to keep only large (800 px and more), medium or small images.
     */
    List<Image> search(String query, boolean videos, String sizeClass) {
        List<String> wanted = words(query == null ? "" : query);
        List<Image> found = new ArrayList<Image>();
        for (Image image : images) {
            if (!wanted.isEmpty() && image.video == videos && image.words.containsAll(wanted)
                    && (sizeClass == null || sizeClass.equals(sizeClass(image)))) {
                found.add(image);
            }
        }
        return found;
    }

    static String sizeClass(Image image) {
        int side = Math.max(image.width, image.height);
        return side >= 800 ? "l" : side >= 300 ? "m" : "s";
    }

    Image byId(int id) {
        return id >= 1 && id <= images.size() ? images.get(id - 1) : null;
    }

    /** Width and height of the image served for a size letter. */
    static int[] size(Image image, String letter) {
        int side = SIZES.get(letter);
        int longest = Math.max(image.width, image.height);
        if (side == 0 || side >= longest) {
            return new int[] { image.width, image.height };
        }
        return new int[] { Math.max(1, image.width * side / longest), Math.max(1, image.height * side / longest) };
    }

    /**
     * JPEG bytes of the image at a size letter: a JPEG file as it is when no scaling is needed,
     * anything else drawn at that size and encoded.
     */
    static byte[] jpeg(Image image, String letter) throws IOException {
        int[] size = size(image, letter);
        if (size[0] == image.width && image.file.getName().toLowerCase(Locale.ROOT).matches(".*\\.jpe?g")) {
            return Files.readAllBytes(image.file.toPath());
        }
        BufferedImage scaled = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(ImageIO.read(image.file), 0, 0, size[0], size[1], Color.WHITE, null);
        g.dispose();
        return encode(scaled, "jpg");
    }

    static byte[] encode(BufferedImage picture, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, format, out);
        return out.toByteArray();
    }

    /** The grey silhouette a person without a picture gets (Flickr buddy icon, Facebook picture). */
    static byte[] defaultIcon(String format) throws IOException {
        BufferedImage icon = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = icon.createGraphics();
        g.setColor(new Color(0xDDDDDD));
        g.fillRect(0, 0, 48, 48);
        g.setColor(new Color(0x999999));
        g.fillOval(14, 6, 20, 20);
        g.fillOval(6, 28, 36, 36);
        g.dispose();
        return encode(icon, format);
    }

    /** Name, colour, width and height of each drawn sample. */
    static final Object[][] SAMPLES = {
            { "space nebula blue.jpg", 0x1E3A8A, 1024, 768 },
            { "space galaxy spiral purple.png", 0x6B21A8, 640, 480 },
            { "space earth at night.jpg", 0x0F172A, 800, 800 },
            { "space rocket launch video.jpg", 0xF97316, 640, 360 },
            { "red car.png", 0xDC2626, 640, 427 },
            { "red roses bouquet.jpg", 0xBE123C, 480, 640 },
            { "cat on sofa.jpg", 0x92400E, 1024, 683 },
            { "cat in garden black.png", 0x1F2937, 320, 240 },
            { "cat playing piano video.jpg", 0x78350F, 480, 270 },
            { "dog on beach.jpg", 0xFBBF24, 800, 600 },
            { "mountain lake sunset orange.jpg", 0xEA580C, 1024, 640 },
            { "green forest path.png", 0x15803D, 600, 800 },
            { "city skyline night blue.jpg", 0x1E40AF, 960, 540 },
            { "yellow flowers field.png", 0xEAB308, 200, 150 } };

    /** Numbered samples "star 01" ... of one kind, enough for feeds to page (30 to a page and more). */
    static final int STARS = 36;

    /**
     * Draws the samples and the numbered stars (a gradient in the sample's colour with a few
     * shapes) into a new folder.
     */
    static File makeSamples() throws IOException {
        File dir = Files.createTempDirectory("stub-images").toFile();
        List<Object[]> samples = new ArrayList<Object[]>(Arrays.asList(SAMPLES));
        for (int i = 1; i <= STARS; i++) {
            samples.add(new Object[] { String.format("star %02d.jpg", i), 0x101030 + i * 0x040400, 160, 120 });
        }
        for (Object[] sample : samples) {
            String name = (String) sample[0];
            int width = (Integer) sample[2], height = (Integer) sample[3];
            Color color = new Color((Integer) sample[1]);
            BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = picture.createGraphics();
            g.setPaint(new GradientPaint(0, 0, color.brighter(), width, height, color.darker()));
            g.fillRect(0, 0, width, height);
            Random random = new Random(name.hashCode());
            for (int i = 0; i < 6; i++) {
                int side = width / 8 + random.nextInt(width / 4);
                g.setColor(new Color(255, 255, 255, 60 + random.nextInt(120)));
                g.fillOval(random.nextInt(width), random.nextInt(height), side, side);
            }
            g.dispose();
            ImageIO.write(picture, name.endsWith(".png") ? "png" : "jpg", new File(dir, name));
        }
        return dir;
    }
}
