/*
 * Loads a packed sprite-sheet resource and turns each frame into an Image by assembling a complete
 * indexed-colour PNG in memory and decoding it. load reads header flags, a palette (from the file
 * or a replacement chosen by cacheBit), the sheet size and per-frame records, and calls buildFrame
 * for each frame's pixel data. Header flags live in static fields that buildFrame reads, so only
 * one sheet can be decoded at a time. Built sheets go into a static cache keyed by upper-cased
 * name and cacheBit, and a failed top-level load clears that cache and tries once more.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
   public static int transparentFill; // tRNS alpha written for each palette entry
   public static int brightness; // fixed-point scale (>>14)
   private static byte[] header; // buffer for a chunk length
/**
 * Palette chunk bytes: 4-byte length, 4-byte type, the RGB entries and a 4-byte CRC, so 12 bytes
 * frame the colours and buildFrame derives the colour count as (length - 12) / 3; kept only during
 * load.
 */
private byte[] pngData;

/**
 * Brightness-scaled copy of pngData, the same length, used instead of it when cacheBit has 64.
 */
private byte[] tintedData;
public short[] offsetX; // frame info
   public short[] offsetY;
   /**
    * Two bytes per frame read low byte first; bit 15 marks a reused image and is cleared once
    * handled.
    */
   public short[] frameFlags;
   public Image[] frames;
   public Graphics[] frameGraphics;

   public int frameCount;
   public int width, height; // sheet size
   private static int drawX, drawY;
   /**
    * Decoding flags of the sheet currently being loaded, shared with buildFrame through these
    * statics.
    */
   public static boolean mirrorX;
   public static boolean mirrorY;
   public static boolean hasAlpha;
   public static boolean packedNibbles;
   /**
    * Parallel arrays: entry i of cacheKeys, cacheFlags and cache describe one cached sheet.
    */
   public static int[] cacheFlags;
   public static String[] cacheKeys = new String[0];
   public static SpriteSheet[] cache;
   public static int retryCount;
   /**
    * Counts nested load and create calls so that only the outermost failure clears the cache and
    * retries.
    */
   public static int loadDepth;
   // cacheBit flags:
   // 1: X-Flip
   // 2: Y-Flip
   // 4: always solid (no tRNS chunk)
   // 0x20: alpha for every palette entry
   // 0x40: brightness affected
   // 0x80 and up: replacement palettes
   public SpriteSheet(String file, int cacheBit, byte[] indices, byte[] frames) {
      load(file, cacheBit, indices, frames);
   }

   protected SpriteSheet() {
   }
  

   static {
     cacheKeys = new String[0];
    
	  cache = new SpriteSheet[0];
      cacheFlags = new int[0];
      SpriteSheet.mirrorX =false;
      SpriteSheet.mirrorY=false;
      SpriteSheet.hasAlpha = false;
      SpriteSheet.packedNibbles = false;

      SpriteSheet.loadDepth = 0;
      SpriteSheet.retryCount = 0;
      transparentFill = 128;
      brightness = 24576;
      header = new byte[4];
   }
   
   
   
 /**
  * Appends by copying into arrays one longer; the key is upper-cased and trimmed to match
  * findCached, and the sheet is stored as given, even null.
  */
 private static SpriteSheet addToCache(SpriteSheet sheet, String file,
		  int cacheBit) {
      int oldLength = SpriteSheet.cacheKeys.length;
     
	  String[] newKeys = new String[oldLength + 1];
      SpriteSheet[] newSheets = new SpriteSheet[oldLength + 1];
      int[] newFlags = new int[oldLength + 1];
      try {
         System.arraycopy(SpriteSheet.cacheKeys, 0, newKeys, 0, oldLength);
        
		 System.arraycopy(SpriteSheet.cache, 0, newSheets, 0, oldLength);
         
		 System.arraycopy(SpriteSheet.cacheFlags, 0, newFlags, 0, oldLength);
        
	 } catch (Exception oops) {
       
		  System.out.println("Error occured when creating image cache arrays.");
      }

      SpriteSheet.cacheKeys = newKeys;
      SpriteSheet.cache = newSheets;
      SpriteSheet.cacheFlags = newFlags;
      SpriteSheet.cacheKeys[oldLength] = file.toUpperCase().trim();
      SpriteSheet.cacheFlags[oldLength] = cacheBit;
      SpriteSheet.cache[oldLength] = sheet;
      
      return sheet;
   }

   /**
    * A one-frame sheet with zero offset and flags; the caller fills frames[0], width and height.
    */
   private static SpriteSheet createEmpty() {
      try {
         SpriteSheet ret = new SpriteSheet();
         ret.frameCount = 1;
         ret.offsetX = new short[1];
         ret.offsetY = new short[1];
         ret.frames = new Image[1];
         ret.frameFlags = new short[1];
         ret.offsetX[0] = 0;
         ret.offsetY[0] = 0;
         ret.frameFlags[0] = 0;
         return ret;
      } catch (Exception oops) {
         return null;
      }
   }
   
 
   

   /**
    * Frame 0's Graphics; initFrameGraphics must have run first, else frameGraphics is null.
    */
   public final Graphics getFrameGraphics() {
   
	   return this.frameGraphics[0];
      
   }

   public final void load(String file, int cacheBit, byte[] indices,
		   byte[] frames) {
		  SpriteSheet.loadDepth++;
		  InputStream stream = null;
		 
	      try {
	    	  
	         stream = file.getClass().getResourceAsStream(file);
	        
	         byte[] magic = new byte[4];
		         // A length of 0 tells readFully to fill the whole array, here the four header
		         // bytes.
		         readFully(stream, magic, 0, 0);
		        
	    	 // The exception goes to the catch below, which may clear the cache and retry.
	    	 if ((magic[0] != 74) && (magic[1] != 73) && (magic[2] != 80)) {
		            System.out.println("Error " + file + " is not a proper image file. (" + cacheBit + ")");
		           
	    		  throw new Exception();
		        
	         }

		         
	    	// The fourth header byte holds flags: 1 mirror X, 2 mirror Y, 4 no palette in the
	    	// file, 8 frames carry ready-compressed data, 16 pixels packed two per byte, 64
	    	// two-byte sizes and offsets.
	    	SpriteSheet.mirrorX = (magic[3] & 1) != 0;
		    
	         SpriteSheet.mirrorY = (magic[3] & 2) != 0;
		        
	        SpriteSheet.hasAlpha = (magic[3] & 8) != 0;
	      
	         SpriteSheet.packedNibbles = (magic[3] & 16) != 0;
		        boolean shortOffsets = (magic[3] & 64) != 0; // bytes or short offsets
		        boolean noPNG = (magic[3] & 4) != 0;
		         
	         // Each set palette flag replaces indices with RGB triples (6 bytes give two colours);
	         // later checks overwrite earlier ones, so the last matching flag wins.
	         if ((cacheBit & 128) != 0) { // colour mapping
			            indices = new byte[] { (byte) 255, (byte) 0, (byte) 255,
			            		(byte) 255, (byte) 255, (byte) 255 };
			            
	         }
		         
	         if ((cacheBit & 256) != 0) {
			            indices = new byte[] { (byte) 168, (byte) 9, (byte) 182,
			            		(byte) 182, (byte) 9, (byte) 181, (byte) 147,
			            		(byte) 9, (byte) 177, (byte) 253, (byte) 80,
			            		(byte) 233 };
			           
	         }
		           
	         if ((cacheBit & 512) != 0) {
			           
	        	 indices = new byte[] { (byte) 60, (byte) 127, (byte) 10,
	        			 (byte) 60, (byte) 127, (byte) 10, (byte) 56,
	        			 (byte) 119, (byte) 9, (byte) 101, (byte) 214,
	        			 (byte) 16 };
			            
	         }
		        
	         if ((cacheBit & 0) != 0) {
			            indices = new byte[] { (byte) 255, (byte) 156, (byte) 8,
			            		(byte) 255, (byte) 181, (byte) 8, (byte) 247,
			            		(byte) 132, (byte) 8, (byte) 255, (byte) 206,
			            		(byte) 8 };
			            
	         }
		       
	         if ((cacheBit & 1024) != 0) {
			            indices = new byte[] { (byte) 255, (byte) 0, (byte) 255,
			            		(byte) 255, (byte) 255, (byte) 255,
			            		(byte) 255, (byte) 255, (byte) 255 };
			         
	         }
		           
	         if ((cacheBit & 0x4000) != 0) {
			           
	        	 indices = new byte[] { (byte) 255, (byte) 0, (byte) 255,
			            		(byte) 56, (byte) 3, (byte) 0 };
			      
	         }

		            
	         if ((cacheBit & 0x800) != 0) {
			            indices = GameUtils
			                    .loadResourceBytes("/tiles_sub_game_green.bin");
			         
	         }
		        
	         if ((cacheBit & 0x1000) != 0) {
			            indices = GameUtils
			                    .loadResourceBytes("/tiles_sub_game_orange.bin");
			            
	         }
		       
	         if ((cacheBit & 0x2000) != 0) {
			            indices = GameUtils
			                    .loadResourceBytes("/tile_sub_game_green.bin");
			          
	         }
		           
	         // The file's palette chunk is read as is: a count byte (0 meaning 256), then 8 + 3n +
	         // 4 bytes, so 16 colours read 60 bytes.
	         if (indices == null) {
			            if (!noPNG) {
			            	
			               int palette = stream.read();
			               if (palette == 0) {
			                  palette = 256;
			               }
			               
			              
					            this.pngData = new byte[8 + palette * 3 + 4];
					            readFully(stream, this.pngData, 0, 0);
					            
			            }
			         } else { 
			           
					            // A replacement palette is wrapped in a chunk of its own: length,
					            // four type bytes, entries, then a CRC over type and data.
					            this.pngData = new byte[8 + indices.length + 4];
					            
					            writeInt(this.pngData, 0, indices.length);
					            
					            this.pngData[4] = 80;
					            this.pngData[5] = 76;
					            this.pngData[6] = 84;
					            this.pngData[7] = 69;
					            
					            System.arraycopy(indices, 0, this.pngData, 8,
					                    indices.length);
					            
					            writeInt(this.pngData, 8 + indices.length, crc32(
					                    this.pngData, 4, 8 + indices.length));
					            
					            // The file's own palette still sits in the stream and must be
					            // skipped to reach the size fields.
					            if (!noPNG) {
					               int palette = stream.read();
					               stream.skip(8 + (((palette == 0) ? 256 : palette) * 3) + 4);
					              
					            }
			         }
		         
	         this.width = ((shortOffsets) ? readShort(stream) : stream
			
			             .read()); // 1-byte or
			              // 2-byte width
			       
	         this.height = ((shortOffsets) ? readShort(stream)
				      
			            : stream.read());
			       
	         // A single byte, so a sheet holds at most 255 frames.
	         this.frameCount = stream.read() & 255;
			       
	         this.offsetX = new short[this.frameCount];
			       
	         this.offsetY = new short[this.frameCount];
			        
	         this.frameFlags = new short[this.frameCount];
			        
	         this.frames = new Image[this.frameCount];

	         // Scales each palette byte by brightness/16384 and clamps at 255; with brightness
	         // 24576, 100 becomes 150 and 200 becomes 300, clamped to 255. The CRC is then
	         // recomputed over the scaled bytes.
	         if ((cacheBit & 64) != 0) { // _ Brightness
			            this.tintedData = new byte[this.pngData.length];
			            System.arraycopy(this.pngData, 0, this.tintedData, 0,
			                    this.pngData.length);

			            // Number of palette entry bytes; the loop offsets by 8 to skip the length
			            // and type.
			            int paletteEnd = this.tintedData.length - 12;

			            for (int i = 0; i < paletteEnd; i++) {
				              
			            	int ntex = ((this.tintedData[i + 8] & 255) * SpriteSheet.brightness) >> 14;
							             if (ntex > 255) {
								                ntex = 255;
								          
			            	}
				                this.tintedData[i + 8] = (byte) ntex;
							              
			            }
			            
			            writeInt(this.tintedData, 8 + paletteEnd,
							                    crc32(this.tintedData, 4, 8 + paletteEnd));

			         }
			         

			         for (int i = 0; i < this.frameCount; i++) {
							          
			            int wi, hi;
						            
						           
						            if (shortOffsets) {
						            	
						               this.offsetX[i] = readShort(stream); // short offset X/Y
							           
						              
						            	this.offsetY[i] = readShort(stream);
									         
						            
						            	wi = readShort(stream); // short width/height
									            
						             
						            	hi = readShort(stream);
							        
						            } else {
							         
						            
						            	this.offsetX[i] = (short) (stream.read() & 255); // byte offset
								           
						              
						            	this.offsetY[i] = (short) (stream.read() & 255); // X/Y
								            
						             
						            	wi = stream.read(); // byte width/height  
								           
						           
						            	hi = stream.read();
							        
						            }

						         
						            // No more bytes are read for a zero-sized frame, so its image
						            // stays null and its flags zero; draw skips it.
						            if ((wi <= 0) || (hi <= 0)) {
								         
						            	continue;
						            
						            }

						            this.frameFlags[i] = (short) (stream.read() & 255);
							            
						             
						            this.frameFlags[i] += (short) ((stream.read() & 255) << 8);
							           
						            
						            // A reused frame: one more byte gives the frame index whose
						            // Image is shared, and no pixel data follows; that frame must
						            // already be built, or null is copied.
						            if ((this.frameFlags[i] & 0xFFFF8000) != 0) {
								               
						            	int dupe = stream.read() & 255;

								             
								               this.frames[i] = this.frames[dupe];

								          
						            	       this.frameFlags[i] &= 32767;
								           
							         
						            } else {
								         
							            // With a frames list, only the listed indices are decoded;
							            // the others still go through buildFrame with save false
							            // so their bytes are consumed and the stream stays
							            // aligned.
							            boolean createAll = true;

								             
						            	if (frames != null) {
									                
						            		createAll = false;
									                for (int j = 0; j < frames.length; j++) {
										                   
						            			if (frames[j] == i) {
											                	createAll = true;
											                 
						            				break;
											                
						            			}

									                }

									         }

						              
						            	this.frames[i] = buildFrame(stream, wi, hi, indices, cacheBit, createAll);

							            
						            	if (this.frames[i] == null)
							            {
							            	System.out.println("Error creating frame " + i + " of " + file);
								            }

								             
						            	// Flipping the pixels also reflects placement in the
						            	// sheet: width 40, offset 5 and frame width 10 give 40 - 5
						            	// - 10 = 25.
						            	if (SpriteSheet.mirrorX && ((cacheBit & 1) != 0)) {
									               
						            		this.offsetX[i] = ((short) (this.width
								                   - this.offsetX[i] - wi));

								             
						            	}
							             
						            	if (SpriteSheet.mirrorY && ((cacheBit & 2) != 0)) {
									              
						            		this.offsetY[i] = ((short) (this.height
								                    - this.offsetY[i] - hi));

								             
						            	}
							         }
							      }

			         stream.close();
			      } catch (Exception oops) {
			         try {
			            stream.close();
			         } catch (Exception e) {
			         }
		    	  // Only the outermost call retries: it empties the cache, requests garbage
		    	  // collection and loads once more, and the nested load runs at depth 2 and so
		    	  // does not retry.
		    	  if (SpriteSheet.loadDepth == 1) {
				       
		    		  SpriteSheet.retryCount++;
					        clearCache();
					        load(file, cacheBit, indices, frames);
					      
		    	  }
					     
		    	  
		    	  System.out.println("Error creating images from " + file);
			    }

			      // The palette buffers serve only decoding; depth resets so the next top-level
			      // call starts at 1.
			      this.pngData = null;
			      this.tintedData = null;
			      SpriteSheet.loadDepth = 0;
			   }

   /**
    * Gives each frame a Graphics to draw into. Immutable frames, as images decoded from bytes are
    * in MIDP, are copied into new mutable images of the same size that replace them. Runs only
    * while frameGraphics is null. A null frame throws, the exception is swallowed, and later
    * entries stay unset.
    */
   public final void initFrameGraphics() {
      try {
    
	
	     if (frameGraphics == null) {
            
	    	 frameGraphics = new Graphics[frames.length];
            
	    	 for (int  i = 0; i < frames.length; i++) {
		        
	    		 if (!frames[i].isMutable()) {
		              
	    			 Image copy = Image.createImage(frames[i].getWidth(),
		                   
	    					 frames[i].getHeight());
		             
	    			 frameGraphics[i] = copy.getGraphics();
	    			 frameGraphics[i].drawImage(frames[i], 0, 0, Graphics.LEFT
			                   | Graphics.TOP);
			             frames[i] = copy;
			          } else {
				             frameGraphics[i] = frames[i].getGraphics();
			          }
			       }
			    }
			 } catch (Exception e) {
			 }
		 }
    
    /**
     * Big-endian: bytes 0x01, 0x2C give 300; values above 32767 come out negative.
     */
    public final short readShort(InputStream in) throws IOException {
	    
    	short dat = (short) ((in.read() & 255) << 8);
	      dat |= (in.read() & 255);
	      return dat;
	   }

   /**
    * Big-endian: 13 is written as 00 00 00 0D.
    */
   private void writeInt(byte[] data, int offset, int val) {
	      data[offset++] = ((byte) (val >> 24));
	      data[offset++] = ((byte) (val >> 16));
	      data[offset++] = ((byte) (val >> 8));
	      data[offset] = ((byte) val);
	   }
   /**
    * Reflected CRC-32 with polynomial 0xEDB88320 and all-ones initial and final xor, as PNG chunks
    * use, with the table rebuilt on each call. The third argument is an exclusive end index, not a
    * length; every caller passes the end of the chunk data.
    */
   public static final int crc32(byte[] data, int offset, int len) {
	      long[] crcTable = new long[256];
	      long crc;
	      for (int i = 0; i < 256; i++) {
	         crc = i;
	         for (int j = 7; j >= 0; j--) {
	            crc = ((crc & 1) == 0) ? (crc >> 1)
			                  : (0xEDB88320L ^ (crc >> 1));
	         }
	         crcTable[i] = crc;
	      }
	      crc = 0xFFFFFFFFL;
	      for (int i = offset; i < len; i++) {
	         crc = crcTable[(int) ((crc ^ (data[i] & 255)) & 255L)]
	                  ^ (crc >> 8);
	      }
	      return (int) (crc ^ 0xFFFFFFFFL);
	   }
   /**
    * Builds one frame as a complete indexed-colour PNG and decodes it. The stream must sit at the
    * frame's data, which is consumed even when save is false so the next frame lines up; with save
    * false, CRCs are not computed and null is returned.
    */
   public final Image buildFrame(InputStream stream, int wi, int hi, byte[] palette,
		   int cacheBit, boolean save) {
	      Image image = null;
	      try {
	         byte[] rawOut;
	         int ridx = 0;
	         int rawLen = 0;
	         if (SpriteSheet.hasAlpha) {
	            readFully(stream, SpriteSheet.header, 0, 0);
	            
	            // Pre-compressed frames start with a 4-byte big-endian length of their compressed
	            // data.
	            rawLen = ((SpriteSheet.header[3] & 255) << 0)
	                     | ((SpriteSheet.header[2] & 255) << 8)
	                  | ((SpriteSheet.header[1] & 255) << 16)
			                     | ((SpriteSheet.header[0] & 255) << 32);
			          
	            rawOut = new byte[33 + this.pngData.length + 4 + 4
			                     
	            		+ rawLen + 4 + 4 + 4 + 4];
	         } else {
	        	 
	            // 33 bytes hold the signature and the header chunk; each row takes wi + 1 bytes, a
	            // filter byte plus one index per pixel.
	            rawOut = new byte[33 + this.pngData.length + 4 + 4
			                     
	            		+ 7 + (hi * (wi + 1)) + 4 + 4 + 4 + 4 + 4];
	         }
	        
	         // Without flag 4, the buffer grows by 13 for a one-entry transparency chunk: length,
	         // type, one alpha byte, CRC.
	         if ((cacheBit & 4) == 0) {
	            rawOut = new byte[rawOut.length + 13];
	         }
	         // A 60-byte palette chunk gives (60 - 12) / 3 = 16 colours.
	         int colours = (this.pngData.length - 12) / 3;
	    
	      
	         // Flag 32 widens the transparency chunk to one alpha per colour; one byte is already
	         // counted.
	         if ((cacheBit & 32) != 0) {
	        	 rawOut = new byte[rawOut.length + (colours - 1)];
	         }
	        
	         rawOut[ridx++] = (byte) 137;
	         rawOut[ridx++] = (byte) 80;
	         rawOut[ridx++] = (byte) 78;
	         rawOut[ridx++] = (byte) 71;
	         rawOut[ridx++] = (byte) 13;
	         rawOut[ridx++] = (byte) 10;
	     
	         rawOut[ridx++] = (byte) 26;
	     
	         rawOut[ridx++] = (byte) 10;
	         writeInt(rawOut, ridx, 13);
	        
	         ridx += 4;
	         int cstart = ridx;
	 
	         rawOut[ridx++] = (byte) 73;
	         rawOut[ridx++] = (byte) 72;
	         rawOut[ridx++] = (byte) 68;
	         rawOut[ridx++] = (byte) 82;
	         writeInt(rawOut, ridx, wi);
	    
	         ridx += 4;
	         writeInt(rawOut, ridx, hi);
	         ridx += 4;
	         // Bit depth 8, colour type 3 (palette indexed), then zero compression, filter and
	         // interlace.
	         rawOut[ridx++] = (byte) 8;
	         rawOut[ridx++] = (byte) 3;
	         rawOut[ridx++] = (byte) 0;
	         rawOut[ridx++] = (byte) 0;
	        
	         rawOut[ridx++] = (byte) 0;
	         if (save) {
	        	 writeInt(rawOut, ridx, crc32(rawOut, cstart, ridx));
	         }
	         
	         ridx += 4;
	         // The tinted copy has the same length as pngData, so the advance below holds for
	         // both.
	         if ((cacheBit & 64) != 0) {
	            System.arraycopy(this.tintedData, 0, rawOut, ridx,
		
		                    this.tintedData.length);
		          
	         } else {
		        
	            System.arraycopy(this.pngData, 0, rawOut, ridx,
		
		                    this.pngData.length);
		          
	         }
		         
	         ridx += this.pngData.length;

	         // Entry 0 gets alpha 0; with flag 32 the rest get transparentFill, so 16 colours
	         // write length 16, one 0, then fifteen 128s.
	         if ((cacheBit & 4) == 0) {
	        	 
	            if ((cacheBit & 32) != 0) {
		               
	            	writeInt(rawOut, ridx, colours);
		             
	            } else {
		               
	            	writeInt(rawOut, ridx, 1);
		              
	            }
	            	
	            ridx += 4;
		
	            int cstart2 = ridx;
		
	            rawOut[ridx++] = (byte) 116;
		
	            rawOut[ridx++] = (byte) 82;
		
	            rawOut[ridx++] = (byte) 78;
		
	            rawOut[ridx++] = (byte) 83;
		
	            rawOut[ridx++] = (byte) 0;
		
	            if ((cacheBit & 32) != 0) {
		              
	            	for (int i = colours - 1 - 1; i >= 0; i--) {
		                
	            		rawOut[ridx++] = (byte) SpriteSheet.transparentFill;
		              
	            	}

		                if (save) {
		                  
		                	writeInt(rawOut, ridx, crc32(rawOut, cstart2, ridx));
		                 
		                }
		             } else {
		            	 
		                writeInt(rawOut, ridx, 1088870502);
		          
		             }
		             ridx += 4;
		         }
		 

		         // Wraps the rows in zlib data with a single stored (uncompressed) deflate block:
		         // 2 header bytes, a final-block byte, then the 16-bit length and its ones'
		         // complement, low byte first. For wi=10, hi=4 the length is 44, written 2C 00,
		         // and 65491 is written D3 FF, so the rows must total at most 65535 bytes.
		         if (!SpriteSheet.hasAlpha) { // uncompressed PNG IDAT
		            // construct IDAT header
		            writeInt(rawOut, ridx, 7 + (hi * (wi + 1)) + 4);
		            
		            ridx += 4;
		            
		            rawOut[ridx++] = (byte) 73;
		            
		            rawOut[ridx++] = (byte) 68;
		            
		            rawOut[ridx++] = (byte) 65;
		            
		            rawOut[ridx++] = (byte) 84;
		            
		            rawOut[ridx++] = (byte) 120;
		            
		            rawOut[ridx++] = (byte) 218;
		            
		            rawOut[ridx++] = (byte) 1;
			
		            int copylen = (wi + 1) * hi;
		
		            rawOut[ridx++] = (byte) (copylen & 255);
		            
		            rawOut[ridx++] = (byte) ((copylen >> 8) & 255);
		            
		            copylen = 65535 - copylen;
		            
		            rawOut[ridx++] = (byte) (copylen & 255);
		            
		            rawOut[ridx++] = (byte) ((copylen >> 8) & 255);
			
		            // Two indices per byte, high nibble first, filter bytes included. The packed
		            // bytes are read to the front of the area and expanded from the end backwards,
		            // so no unread byte is overwritten; wi=3, hi=1 gives 4 values from 2 bytes.
		            if (SpriteSheet.packedNibbles) {
		               int raw = (((wi + 1) * hi) + 1) / 2;
			               readFully(stream, rawOut, ridx, raw);
			              
		               int readPos = ridx + raw - 1;
			              
		               int writePos = ridx + (raw * 2) - 1;
			              
		               for (int i = raw - 1; i >= 0; i--) {
			                 
		            	   int c = rawOut[readPos--];
				                rawOut[writePos--] = (byte) (c & 15);
			               
		            	   rawOut[writePos--] = (byte) ((c >> 4) & 15);
			               
		               }
			        
		            } else {
		                readFully(stream, rawOut, ridx, (wi + 1) * hi);
			              
		            }
		
		            // mirror the raw scanlines
		            int frontlen = 0;
		           
		            // Reverses the wi pixel bytes of each row; runner starts one past the filter
		            // byte and steps by wi + 1.
		            if (SpriteSheet.mirrorX && ((cacheBit & 1) != 0)) {
		               int runner = ridx + 1;
			              
		               for (int i = 0; i < hi; i++) {
			                 
		            	   int left = runner;
				               
		            	   int right = runner + wi - 1;
				               
				               for (int j = 0; j < (wi / 2); j++) {
					                  
				            	   byte temp = rawOut[left];
					               
				            	   rawOut[left++] = rawOut[right];
					                
				            	   rawOut[right--] = temp;
					               
				               }
				            
				               runner += wi + 1;
				           
		               }
				        
		               // After the pixels, the file stores one 8-byte trailer per variant (plain,
		               // then X, Y and XY as the header flags allow). frontlen picks the one
		               // matching the flips done here: with both header flags set and only
		               // cacheBit 1, it skips 8, reads the X trailer, then skips 16.
		               frontlen += 8;
				        
		            }
				      
		            // Swaps whole rows, excluding filter bytes, from top and bottom towards the
		            // middle.
		            if (SpriteSheet.mirrorY && ((cacheBit & 2) != 0)) {
		               
		            	int top = ridx + 1;
				              
		               int bottom = ridx + 1 + ((hi - 1) * (wi + 1));
				               for (int i = 0; i < (hi / 2); i++) {
					               
				            	   int upper = top;
					                
				            	   int lower = bottom;
					               
				            	   for (int j = 0; j < wi; j++) {
						                  
				            		   byte temp = rawOut[upper];
						                 
				            	   		  rawOut[upper++] = rawOut[lower];
						                  
				            	   		  rawOut[lower++] = temp;
						               
				            	   }
					             
				            	   top += wi + 1;
					               
				            	   bottom -= wi + 1;
					             
				               }
				      
				               frontlen += (SpriteSheet.mirrorX) ? 16 : 8;
				        
		      
				            }
				        
		      
				           int copyend = ridx + ((wi + 1) * hi);
				           
		      
				           for (int i = 0; i < frontlen; i++) {
				        	   stream.read();
				           
				           }

				            				             
				           // The two 4-byte values land where the zlib checksum and the chunk CRC
				           // belong, since the flipped pixels change both.
				           readFully(stream, rawOut, copyend, 4);
				            
				           copyend += 4;
				             
				           readFully(stream, rawOut, copyend, 4);
				      
				           copyend += 4;
				      
				           for (int i = 0; i < (0 + (SpriteSheet.mirrorX ? 8 : 0)
				        		   + (SpriteSheet.mirrorY ? 8 : 0)
				                + ((SpriteSheet.mirrorX && SpriteSheet.mirrorY) ? 8
				  			                   : 0) - frontlen); i++) {
				        	   stream.read();
				          
				           }
				        
				           ridx = copyend;
		        		   
		         } else {  // pre-compressed IDAT
		 
		             // Compressed data and its CRC are copied straight from the stream (rawLen + 4
		             // bytes), with no flipping here.
		             writeInt(rawOut, ridx, rawLen);
			            
		             ridx += 4;
				            
		             rawOut[ridx++] = (byte) 73;
				            
		             rawOut[ridx++] = (byte) 68;
				            
		             rawOut[ridx++] = (byte) 65;
				            
		             rawOut[ridx++] = (byte) 84;
				             readFully(stream, rawOut, ridx, rawLen + 4);
				            
		             ridx += rawLen + 4;
				         }
				         
		         // Closing chunk with zero-length data; its four trailing bytes are a fixed value.
		         writeInt(rawOut, ridx, 0);
				         ridx += 4;
				        
		         rawOut[ridx++] = (byte) 73;
				       
		         rawOut[ridx++] = (byte) 69;
				        
		         rawOut[ridx++] = (byte) 78;
				        
		         rawOut[ridx++] = (byte) 68;
				        
		         writeInt(rawOut, ridx, -1371381630);
				        
		         ridx += 4;
				         // Any exception while building or decoding prints a message and leaves
				         // the result null.
				         if (save) {
				            image = Image.createImage(rawOut, 0, rawOut.length);
				       
		        	 }
				        
		         	} catch (Exception oops) {
				    
		         		System.out.println("Error creating image!");
				    
		         	}
				    
		         	return image;
		   }
		
    /**
     * Draws at x, y shifted by the frame's stored offset, with anchor 0, which MIDP treats as
     * top-left; a null frame draws nothing, and an index outside frames throws.
     */
    public final void draw(Graphics canvas, int frame, int x, int y) {
	      if (this.frames[frame] != null) {
		         
	    	  SpriteSheet.drawX = this.offsetX[frame];
		        
	    	  SpriteSheet.drawY = this.offsetY[frame];
		     
	    	  canvas.drawImage(this.frames[frame], x + SpriteSheet.drawX, y
		                 + SpriteSheet.drawY, 0);
		        
	      }
		      
	   }
    /**
     * Drops all three arrays so unreferenced sheets can be collected, then requests garbage
     * collection.
     */
    public static final void clearCache() {
	    
    	  SpriteSheet.cacheKeys = new String[0];
		  SpriteSheet.cache = new SpriteSheet[0];
	      SpriteSheet.cacheFlags = new int[0];
	      System.gc();
		  
	   }
   
   /**
    * A match needs the same normalized name and the identical cacheBit, so one file loaded with
    * different flags takes separate entries.
    */
   private static SpriteSheet findCached(String file, int cacheBit) {
		  for (int i = 0; i < SpriteSheet.cacheKeys.length; i++) {
			     if ((file.toUpperCase().trim().compareTo(SpriteSheet.cacheKeys[i]) == 0)
			              && (cacheBit == SpriteSheet.cacheFlags[i])) {
			       
		    	 return SpriteSheet.cache[i];
			     
		    }
		  }
		  
		  return null;
		 
	   }
   /**
    * On a miss, the constructor loads the sheet and it is cached whether or not that load
    * succeeded.
    */
   public final static SpriteSheet getOrLoad(String file, int cacheBit, byte[] targets) {
	      SpriteSheet ret = findCached(file, cacheBit);
	     
	      if (ret == null) {
	         
	    	  ret = addToCache(new SpriteSheet(file, cacheBit, null, targets),
	                 
	    			  file, cacheBit);
		      
		         
	      }
		      
	      return ret;
		  
	   }
	 
		 /**
		  * Wraps a new mutable width-by-height image as a one-frame sheet. It looks the name up
		  * with flags 0 but never adds the result, so each miss builds a fresh sheet.
		  */
		 public static final SpriteSheet createBlank(String name, int width, int height) {
		  SpriteSheet.loadDepth++;
		  
	      SpriteSheet ret = findCached(name, 0);
	      
	      if (ret == null) {
			      try {
	         ret = createEmpty();
			         
	         ret.frames[0] = Image.createImage(width, height);
				         
	         ret.width = width;
				         
	         ret.height = height;
				      
	         } catch (Exception oops) {
			        
	        		  if (SpriteSheet.loadDepth == 1) {
					           SpriteSheet.retryCount++;
					         
	        			  clearCache();
					           return createBlank(name, width, height);
					         
	        		  }
					        
	        		  SpriteSheet.loadDepth = 0;
					        return null;
					        
	    		  }
	      }
			      
	      SpriteSheet.loadDepth = 0;
	      return ret;

		   }
		
   /**
    * Loads an ordinary image resource as a single frame and caches it under flags 0, even when
    * loading returned null.
    */
   public final static SpriteSheet getOrLoadImage(String file) {
      SpriteSheet ret = findCached(file, 0);
      
      if (ret == null) {
    	  ret = loadFromResource(file);
	         
    	  addToCache(ret, file, 0);
		      
	         
      }
      
      return ret;
	  
	   }

   public final static SpriteSheet loadFromResource(String file) {
		  SpriteSheet.loadDepth++;
		  
	      SpriteSheet ret;
			      try {
	         ret = createEmpty();
			         
	         ret.frames[0] = Image.createImage(file);
				         
	         ret.width = ret.frames[0].getWidth();
				         
	         ret.height = ret.frames[0].getHeight();
				      
	         } catch (Exception oops) {
			        
	        		  if (SpriteSheet.loadDepth == 1) {
					           SpriteSheet.retryCount++;
					         
	        			  clearCache();
					           return loadFromResource(file);
					         
	        		  }
					        
	        		  SpriteSheet.loadDepth = 0;
					        return null;
					        
	    		  }
			      
	      SpriteSheet.loadDepth = 0;
	      return ret;
		  
	   }
   
   /**
    * Reads until rawLen bytes have arrived or the stream ends, leaving the rest unfilled at the
    * end. A length of 0 means ret.length, so callers that pass 0 also pass offset 0. Exceptions
    * are swallowed.
    */
   private static void readFully(InputStream stream, byte[] ret, int offset,
		   int rawLen) {
	      try {
	         if (rawLen == 0) {
	            rawLen = ret.length;
		
	         }

		         while (true) {
		            int read = stream.read(ret, offset, rawLen);
		          
		            if ((read == -1) || (read == rawLen)) {
		               break;
		            
		            }
		            offset += read;
		            
		            rawLen -= read;
		         
		         }
		      } catch (Exception swallowed) {
		      }
		  
	   }

   }
