/*
 * Plays MIDI tracks one at a time through one shared instance, caching each created Player by
 * track name so it is realized and prefetched only once. play does nothing until setEnabled(true).
 * With nothing playing or starting, play hands the track to a new thread whose run starts it;
 * otherwise it queues the track and stops the current one. playerUpdate, registered on every
 * Player, then starts the queued track or replays the loop track when the stop or end event
 * arrives.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MidiPlayer implements PlayerListener, Runnable {
	   private Player currentPlayer = null;
	   /**
	    * Non-null while a start thread is in flight, so a second play queues a switch instead of
	    * starting another player.
	    */
	   private Player startingPlayer;
	   private Player nextPlayer = null;
	   /**
	    * Replayed on each end of media; set only by play with a loop of zero or less, and cleared
	    * by stopPlayer.
	    */
	   public Player loopPlayer;
	   private int loopCount;
	   private Player[] players;
	   private String[] names;
	   private static MidiPlayer instance = null;
	   public static boolean enabled;

	   static {
	      enabled = false;
	   }

	   private MidiPlayer() {
	      this.loopPlayer = null;
	      this.players = new Player[0];
	      this.names = new String[0];
	   }

	   /**
	    * Grows both parallel arrays by one so names[i] always labels players[i]; getMidi looks a
	    * name up first, so each name is added once.
	    */
	   private void addPlayer(String file, Player newPlayer) {
	      int oldLength = this.players.length;
	    
		  Player[] newPlayers = new Player[oldLength + 1];
	      
	      String[] newNames = new String[oldLength + 1];
	      System.arraycopy(this.players, 0, newPlayers, 0, oldLength);
	    
		  System.arraycopy(this.names, 0, newNames, 0, oldLength);
	      this.players = newPlayers;
			      
		  this.names = newNames;
	      
		  this.players[oldLength] = newPlayer;
	      this.names[oldLength] = file;
	   }

	   private Player findPlayer(String file) {
	      for (int i = 0; i < this.names.length; i++) {
	         if (file.compareTo(this.names[i]) == 0) {
			      return this.players[i];
			   }
		   }
	     
		  return null;
	   }

	   public final static MidiPlayer getInstance() {
	      if (MidiPlayer.instance == null) {
			      MidiPlayer.instance = new MidiPlayer();
		   }

		   return MidiPlayer.instance;
	   }

	   public final Object getMidi(String track) {
	      try {
	         Player found = findPlayer(track);

		         if (found == null) {
		            // The resource is the track name plus ".mid"; any exception returns null and
		            // caches nothing.
		            found = Manager.createPlayer(Runtime.getRuntime()
			
		                  .getClass()
			
		                  .getResourceAsStream(track + ".mid"), "audio/midi");
		      
		            found.addPlayerListener(this);
		            found.realize();
		            found.prefetch();
		            addPlayer(track, found);
		         }

		         return found;
		      } catch (Exception oops) {
		         return null;
		      }
		   }

	   public final synchronized void play(Object track, int loop) {
	      try {
	         if (MidiPlayer.enabled) {
	            if (this.currentPlayer == null && startingPlayer == null) { // start new, none starting
		               nextPlayer = null;
		           
		               if (loop <= 0) {
			                  loopPlayer = (Player) track;
			               
		               }
		              
		               startingPlayer = (Player) track;
			              
		               (new Thread(this)).start();
			              
		            } else { // switch
		               // While a start is pending, currentPlayer is still null, so stopPlayer does
		               // nothing here and run stops the player once it has started.
		               nextPlayer = (Player) track;
			                loopCount = loop;
			                stopPlayer();
			            }
			         }
			     } catch (Exception swallowed) {
			     }

		   }

	   public final static void setEnabled(boolean enabled) {
	      MidiPlayer.enabled = enabled;
	   
		}

	   public final void stopPlayer() {
		      if (this.currentPlayer != null) {
		         try {
		            this.currentPlayer.stop();
		        
		            this.loopPlayer = null;
			         } catch (Exception swallowed) {
			         }
			      }
		   }
	  
  public final void playerUpdate(Player player, String msg,
			      
		            Object result) {
		      if ((msg == PlayerListener.CLOSED) || (msg == PlayerListener.END_OF_MEDIA)
		      || (msg == PlayerListener.STOPPED) || (msg == PlayerListener.ERROR)) {
			         this.currentPlayer = null;
			         
			         // Loops only on a natural end with no queued switch; a stop caused by a
			         // switch goes to the queued track instead.
			         if ((this.loopPlayer != null)
					         
			                  && (msg == PlayerListener.END_OF_MEDIA)
					
			                  && (nextPlayer == null)) {
				            play(this.loopPlayer, 0);
				           
			         } else if (nextPlayer != null) {
				            play(nextPlayer, loopCount);
				        
			         }
			      }
		   }

	   public final void run() {
	      try {
	    	  // Each start plays once from time 0; looping is done by playerUpdate calling play
	    	  // again.
	    	  startingPlayer.setLoopCount(1);
		    
	         startingPlayer.setMediaTime(0);
		        
	         startingPlayer.start();
			        
	         this.currentPlayer = startingPlayer;
			     
	      } catch (Exception swallowed) {
	      }
		      
	      startingPlayer = null;
	      if (nextPlayer != null) { // switched while starting
	         stopPlayer();
	      }
		  
	   }
   
  
}
