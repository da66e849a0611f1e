package dk.au.hum.imv.web.utils;

import dk.au.hum.imv.util.FileUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.ServletContext;

/**
 * All state is static, so one configuration is shared by every caller, and configure must run
 * before the paths are set.
 */
public class ImageProcessor {
	private static final String[] supportedTypes = {"png", "jpg", "jpeg", "gif"};
	private static int IMAGE_FULL_WIDTH = 300;
	private static int IMAGE_THUMB_WIDTH = 80;
	
	private static String IMAGES_BASE_PATH;
	private static String IMAGES_FULL_PATH;
	private static String IMAGES_THUMBS_PATH;
	/**
	 * Every saved image is written in this format whatever the input type, which is why
	 * transparency is flattened before writing.
	 */
	private static String FILE_EXT = "jpg";
	private static boolean USE_UNKNOWN_IMAGE = false;

	/**
	 * Configuration method for the image processor, before you use any method here you
	 * *MUST* have called this method first.
	 * 
	 * @param context
	 * <code>ServletContext</code> object from which it will get the <i>realPath</i> to
	 * store the images.
	 * @param useUnknownImage
	 * If <code>true</code> a default image from <code>resources</code> will be added to
	 * the images directories.
	 */
	public static void configure(ServletContext context, boolean useUnknownImage) {
		configure(context, IMAGE_FULL_WIDTH, IMAGE_THUMB_WIDTH, useUnknownImage);
	}
	
	/**
	 * Configuration method for the image processor, before you use any method here you
	 * *MUST* have called this method first.
	 * 
	 * @param context
	 * <code>ServletContext</code> object from which it will get the <i>realPath</i> to
	 * store the images.
	 * @param imageFullWidth
	 * The desired width of the full size images, hight will be calculate atomically
	 * @param imageThumbWidth
	 * The desired width  of the thumb size images, hight will be calculate atomically
	 * @param useUnknownImage
	 * If <code>true</code> a default image from <code>resources</code> will be added to
	 * the images directories.
	 */  
	public static void configure(ServletContext context, int imageFullWidth, int imageThumbWidth, boolean useUnknownImage) {
		//TODO: Test if all is ok
		if(context == null) throw new NullPointerException("ServletContext cannot be null!!!");
		// Both widths must lie in 1..1024.
		if(imageFullWidth <= 0 || imageFullWidth > 1024) throw new IllegalArgumentException("Size must be > 0 && <= 1024!!!");
		if(imageThumbWidth <= 0 || imageThumbWidth > 1024) throw new IllegalArgumentException("Size must be > 0 && <= 1024!!!");
		
		IMAGE_FULL_WIDTH = imageFullWidth;
		IMAGE_THUMB_WIDTH = imageThumbWidth;
		
		USE_UNKNOWN_IMAGE = useUnknownImage;
		
		// ImageIO then buffers streams in memory instead of creating cache files on disk.
		ImageIO.setUseCache(false);
		
		//Construct the images base path
		String reposBasePath = context.getRealPath("/");
		String parent = new File(reposBasePath).getParent();
		// The images directory sits next to the application root, so redeploying the application
		// leaves it in place.
		IMAGES_BASE_PATH = parent + "/images/";
		//Create the dir if it doesn't exists
		createDir(new File(IMAGES_BASE_PATH));
		
		//Construct dir for full size images
		IMAGES_FULL_PATH = IMAGES_BASE_PATH + "full/";
		createDir(new File(IMAGES_FULL_PATH));

		//Construct dir for the thumb size images
		IMAGES_THUMBS_PATH = IMAGES_BASE_PATH + "thumbs/";
		createDir(new File(IMAGES_THUMBS_PATH));
		
		if(useUnknownImage) {
			//Add the unknown image file in resource folder
			BufferedImage unknownImage;
			try {
				unknownImage = ImageIO.read(ImageProcessor.class.getResourceAsStream("unknown_image.jpg"));
				File fullDest = new File(IMAGES_FULL_PATH + "unknown_image" + "." + FILE_EXT);
				File thumbDest = new File(IMAGES_THUMBS_PATH + "unknown_image" + "." + FILE_EXT);
				// The bundled image is capped at 256 wide, e.g. with widths 300 and 80 it is
				// written at 256 and 80.
				int fullSize = IMAGE_FULL_WIDTH > 256 ? 256 : IMAGE_FULL_WIDTH;
				int thumbSize = IMAGE_THUMB_WIDTH > 256 ? 256 : IMAGE_THUMB_WIDTH;
				// replaceTrans is false here, so the resource's own image type is kept.
				resizeImage(unknownImage, fullDest, fullSize, false);
				resizeImage(unknownImage, thumbDest, thumbSize, false);
			} catch (IOException e) {
				//TODO: error
				e.printStackTrace();
			}
		}
	}
	
	private static void createDir(File file) {
		if(!file.exists()) file.mkdir(); //TODO: throw something if we couldn't create it
	}
	
	/**
	 * Returns the path of the full size images, use with care
	 * @return the path
	 */
	public static String getFullPath() {
		return IMAGES_FULL_PATH;
	}

	/**
	 * Returns the path of the thumbnail images, use with care
	 * @return the path
	 */
	public static String getThumbsPath() {
		return IMAGES_THUMBS_PATH;
	}

	/**
	 * Saves an image file and creates thumb if createThumb is set to <code>true</code>. The
	 * file must have an extension that match a <code>reader</code> and with a supported <code>ImageReader</code>. 
	 * @param image
	 * The image as <code>File</code> object
	 * @param id
	 * The id that will identity the image, the id can not contain the chars;
	 * '/', '\', '>', '<', ':', '"', '|', '?', '*' or <br> or end with a slash ('/')
	 * @param createThumb
	 * If <code>true</code> then a thumb nail of the image will be created
	 * @return
	 * <code>true</code> if no problems occurred else <code>false</code>
	 */
	public static boolean save(File image, String id, boolean createThumb) {
		// A missing, oversized or unreadable file throws rather than returning false.
		if(!isFileSupported(image)) throw new IllegalArgumentException("The image is to large or not supported!!!");
		testId(id);
		//Set the destination files ant resize images
		File fullDest = new File(IMAGES_FULL_PATH + id + "." + FILE_EXT);
		File thumbDest = new File(IMAGES_THUMBS_PATH + id + "." + FILE_EXT);
		// The thumbnail is tried only if the full image succeeded, and each resize reads the
		// source file again.
		boolean success = resizeImage(image, fullDest, IMAGE_FULL_WIDTH, true);
		if(success && createThumb) success = resizeImage(image, thumbDest, IMAGE_THUMB_WIDTH, true);
		
		return success;
	}
	
	private static boolean resizeImage(File src, File destination, int size, boolean replaceTrans) {
		boolean success = true;
		BufferedImage image;
		try {
			image = ImageIO.read(src);
			success = resizeImage(image, destination, size, replaceTrans);
		} catch (IOException e) {
			success = false;
			e.printStackTrace();
		}
		
		return success;
	}
	
	private static boolean resizeImage(BufferedImage image, File destination, int size, boolean replaceTrans) {
		boolean success = true;
		Image scaled;
		BufferedImage bi;
		try {
			// A height of -1 keeps the aspect ratio, e.g. 600x400 at width 300 gives 300x200, and
			// smaller images are scaled up to the width.
			scaled = image.getScaledInstance(size, -1, Image.SCALE_SMOOTH);
			int type = image.getType();
			// An opaque source gets RGB and anything else ARGB, so the alpha survives until
			// saveImage flattens it.
			if(replaceTrans) type = image.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
			bi = new BufferedImage(scaled.getWidth(null), scaled.getHeight(null), type);
			Graphics g = bi.getGraphics();
			g.drawImage(scaled, 0, 0, null);
			
			saveImage(bi, destination, replaceTrans);
		} catch (IOException e) {
			//TODO: handle the error
			e.printStackTrace();
			success = false;
		}
		
		return success;
	}
	
	private static void saveImage(BufferedImage image, File dest, boolean replaceTrans) throws IOException {
		// The output format has no alpha channel, so transparent pixels are painted onto white
		// first.
		if(replaceTrans && image.getColorModel().getTransparency() != Transparency.OPAQUE) image = fillTransparentPixels(image, Color.WHITE);

		Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(FILE_EXT);
		// The first registered writer for the format is used.
		ImageWriter writer = iter.next();
	    ImageWriteParam iwp = writer.getDefaultWriteParam();
	    if(iwp.canWriteCompressed()){
	    	iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
	    	// Quality 0.95 is on ImageWriteParam's 0.0 to 1.0 scale, where 1.0 is best.
	    	iwp.setCompressionType(iwp.getCompressionTypes()[0]);
	    	iwp.setCompressionQuality(0.95f);
	    }
	    
	    // The file is deleted first because the output stream writes over an existing file without
	    // truncating it, which would leave trailing bytes from a larger old image.
	    if(dest.exists()) dest.delete();
	    FileImageOutputStream output = new FileImageOutputStream(dest);
	    writer.setOutput(output);
	    IIOImage iioimage = new IIOImage(image, null, null);
	    
	    writer.write(null, iioimage, iwp);
	    writer.dispose();
	    output.close();
	}
	
	private static BufferedImage fillTransparentPixels(BufferedImage image, Color fillColor) {
	    int w = image.getWidth();
	    int h = image.getHeight();
	    BufferedImage filled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
	    Graphics2D g = filled.createGraphics();
	    g.setColor(fillColor);
	    g.fillRect(0, 0, w, h);
	    // The image is drawn over the white fill so that partly transparent pixels blend toward
	    // white.
	    g.drawRenderedImage(image, null);
	    g.dispose();
	    return filled;
	}
	
	/**
	 * Deletes the full image and thumbnail image for a given id.
	 * @param id
	 * The id that will identity the image, the id can not contain the chars;
	 * '/', '\', '>', '<', ':', '"', '|', '?', '*' or <br> or end with a slash ('/')
	 */
	public static void delete(String id) {
		testId(id);
		File full = new File(IMAGES_FULL_PATH + id + "." + FILE_EXT);
		File thumb = new File(IMAGES_THUMBS_PATH + id + "." + FILE_EXT);
		
		// Missing files are skipped and nothing reports whether a delete worked.
		if(full.exists()) full.delete();
		if(thumb.exists()) thumb.delete();
	}
	
	/**
	 * Checks if an image file is supported to be use in this implementation. The file must be in one of the
	 * <code>supportedTypes</code> and have a accompany <code>ImageReader</code>
	 * @param file
	 * The image file to be check, <b>must</b> exists
	 * @return returns <code>true</code> if the file is a supported file
	 */
	public static boolean isFileSupported(File file) {
		if(!file.exists() || !file.isFile()) return false;
		
		String name = file.getName();
		// The extension is the text after the last dot; a name with no dot is taken whole, and a
		// name made only of dots gives an empty array.
		String[] type = name.split("\\."); //Split name at . to get file ext
		if(type.length == 0) return false;
		
		// The limit is 1 MB, 1048576 bytes.
		if(file.length() > 1048576 /*1MB*/) return false;
		
		for(String supported : supportedTypes) {
			// The extension is matched case-insensitively; after that, ImageIO must find a reader
			// for the content, which need not match the extension.
			if(type[type.length-1].equalsIgnoreCase(supported)) {
				ImageInputStream in = null;
				try {
					in = ImageIO.createImageInputStream(file);
					Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
					if(readers.hasNext()) { //Check if a reader is ven for format
						// The finally block still closes the stream after this return.
						return true;
					}
				} catch (IOException e) {
					// An I/O error counts as unsupported.
					e.printStackTrace(); //TODO: this is not really OK
				}
				finally {
					if(in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the image for the given id if it exists or <code>null</code>
	 * 
	 * @param id
	 * The id that identity the image, the id can not contain the chars;
	 * '/', '\', '>', '<', ':', '"', '|', '?', '*' or <br> or end with a slash ('/')
	 * @return
	 * The image as <code>File</code> for the given id or <i>null</i>
	 */
	public static File getFullImage(String id) {
		testId(id);
		File res = null;
		
		File full = new File(IMAGES_FULL_PATH + id + "." + FILE_EXT);
		if(full.exists()) res = full;
		
		return res;
	}
	
	/**
	 * Returns the thumbnail image for the given id if it exists or <code>null</code>
	 * 
	 * @param id
	 * The id that identity the image, the id can not contain the chars;
	 * '/', '\', '>', '<', ':', '"', '|', '?', '*' or <br> or end with a slash ('/')
	 * @return
	 * The image as <code>File</code> for the given id or <i>null</i>
	 */
	public static File getThumbImage(String id) {
		testId(id);
		File res = null;
		
		File thumb = new File(IMAGES_THUMBS_PATH + id + "." + FILE_EXT);
		if(thumb.exists()) res = thumb;
		
		return res;
	}
	
	/**
	 * Checks if the server has a fullsize image saved for the given id
	 * 
	 * @param id
	 * The id that identity the image, the id can not contain the chars;
	 * '/', '\', '>', '<', ':', '"', '|', '?', '*' or <br> or end with a slash ('/')
	 * @return
	 * Returns <code>true</code> if an image exists for the given id else <code>false</code>
	 */
	public static boolean hasFullImageFor(String id) {
		// An invalid id throws from testId here instead of returning false.
		if(getFullImage(id) != null) return true;
		return false;
	}
	
	/**
	 * Checks if the server has a thumbnail saved for the given id
	 * 
	 * @param id
	 * The id that identity the image, the id can not contain the chars;
	 * '/', '\', '>', '<', ':', '"', '|', '?', '*' or <br> or end with a slash ('/')
	 * @return
	 * Returns <code>true</code> if an image exists for the given id else <code>false</code>
	 */
	public static boolean hasThumbImageFor(String id) {
		if(getThumbImage(id) != null) return true;
		return false;
	}
	
	/**
	 * Every id-based method calls this before building a path, so a null id throws
	 * NullPointerException and an invalid one IllegalArgumentException.
	 */
	private static void testId(String id) {
		if(id == null) throw new NullPointerException("Id cannot be null!!!");
		if(!FileUtils.isValidFileName(id)) throw new IllegalArgumentException("Id cannot contain the chars: /, \\, >, <, :, \", |, ?, *");
	}
	
	/**
	 * Tells whether the processor was configured to use the default image
	 * located in the resources folder.
	 * 
	 * @return returns <code>true</code> if the unknown image is to be used.
	 */
	public static boolean useUnknownImage() {
		return USE_UNKNOWN_IMAGE;
	}
	
}
