/*
 * Runs a lane-dodging minigame in which cars approach on a three-lane road and the player switches
 * lanes to avoid them. Positions, speeds and timers are fixed point with 16384 as one unit; each
 * car and tree travels from 0 to 16384, and its screen place and sprite frame are derived from
 * that. The constructor allocates the per-car and per-tree arrays and calls loadAssets, which
 * loads the sheets and resets the run. update is called each frame with a time delta: it steps the
 * countdown, driving and crash states, scales delta by roadSpeed, draws road and score, then hands
 * the scaled delta to updateTrees and updateCars, which move, recycle and draw objects and can
 * switch the state to a crash.
 */
import javax.microedition.lcdui.Graphics;

public final class RoadScene
{
	public SpriteSheet miniCars;
	/**
	 * The car where updateCars starts its walk; it moves on each time a passed car is recycled.
	 */
	public int carIndex;
	public int[] laneIndex;
	public int[] carType;
	public int[] carPosition;
	public int[] carSpeed;
	/**
	 * Time left before each car starts moving; a car moves only once this is below 0.
	 */
	public int[] carDelay;
	public int roadSpeed;
	public long scrollPhase;
	public long driveTime;
	public int[] treePos;
	public int[] treeSpeed;
	public SpriteSheet miniFont;
	public SpriteSheet miniGrass;
	public SpriteSheet miniRoad;
	public int playerLane;
	public int minigameState = 0;
	public int stateTimer;
	public SpriteSheet miniTree;

	public RoadScene()
	{
		this.treeSpeed = new int[2];
		this.treePos = new int[2];
		this.carDelay = new int[3];
		this.carSpeed = new int[3];
		this.carPosition = new int[3];
		this.laneIndex = new int[3];
		this.carType = new int[3];
		this.loadAssets();
	}

	public final void loadAssets()
	{
		this.miniGrass = SpriteSheet.getOrLoad("/mini_grass.bin", 0, null);
		this.miniRoad = SpriteSheet.getOrLoad("/mini.bin", 0, null);
		this.miniFont = SpriteSheet.getOrLoad("/mini_font.bin", 0, null);
		this.miniTree = SpriteSheet.getOrLoad("/mini_tree.bin", 0, null);
		this.miniCars = SpriteSheet.getOrLoad("/mini_cars.bin", 0, null);
		this.treePos[0] = 0;
		this.treeSpeed[0] = 0;
		this.treePos[1] = 8192;
		// Tree 1 starts half way along with a matching speed: (8192 << 14) / 1638 = 81940, its
		// root is 286, and 1638 * 286 >> 7 = 3659.
		this.treeSpeed[1] = (int)(1638L * GameUtils.sqrt((this.treePos[1] << 14) / 1638)) >> 7;

		for (int i = 0; i < 3; ++i)
		{
			// Staggers the starts: car 0 gets 0, car 1 gets sqrt(20485) = 143 << 7 = 18304, car 2
			// gets sqrt(40970) = 202 << 7 = 25856.
			this.carDelay[i] = (int)GameUtils.sqrt((i * 16384 / 4 << 14) / 3276) << 7;
			this.carSpeed[i] = 0;
			this.carPosition[i] = 0;
			this.laneIndex[i] = MenuScreen.randomInt(3);
			this.carType[i] = 0;
			this.carIndex = i;
		}

		this.playerLane = 1;
		this.roadSpeed = 16384;
		this.driveTime = 0L;
		PinballTable.instance.onEvent(3);
	}

	/**
	 * Returns false only once the crash display has run past 40960, after resetting to the
	 * countdown state; otherwise it returns true.
	 */
	public final boolean update(Graphics g, int delta)
	{
		long time = System.currentTimeMillis();
		this.stateTimer += delta;
		int offsetDelta = delta;
		switch (this.minigameState)
		{
		case 0: // Countdown

			if (this.stateTimer > 40960)
			{
				this.minigameState = 1;
				PinballTable.instance.onEventPair(2, 0);
			}

			// The countdown freezes scrolling and traffic by passing on a delta of 0.
			offsetDelta = 0;
			break;

		case 1: // In-game

			this.driveTime += delta;
			this.roadSpeed += delta >> 4;
			// A roadSpeed of 16384 means normal pace: with delta 1024 the offset is 1024, and
			// roadSpeed grows by 64 per such update.
			offsetDelta = delta * this.roadSpeed >> 14;

			if (GameCanvas.wasReleased(1026) && this.playerLane > 0)
			{
				--this.playerLane;
			}

			if (GameCanvas.wasReleased(4100) && this.playerLane < 2)
			{
				++this.playerLane;
			}

			break;

		case 2: // Crash

			if (this.stateTimer > 40960)
			{
				this.stateTimer = 0;
				this.minigameState = 0;
				return false;
			}

			offsetDelta = 0;
			break;

		default:
			break;
		}

		this.miniRoad.draw(g, 0, 0, 0);
		this.scrollPhase += offsetDelta;

		// Resets rather than wraps by modulo, so any overshoot past 16384 is dropped.
		if (this.scrollPhase >= 16384)
		{
			this.scrollPhase = 0;
		}

		// Maps the phase onto the grass frames; phase 8192 with 4 frames gives frame 2.
		int scrollFrame = (int)(this.scrollPhase * this.miniGrass.frameCount / 16384L);
		this.miniGrass.draw(g, scrollFrame, 0, 0);
		this.miniGrass.draw(g, scrollFrame, 128 - this.miniGrass.width, 0);
		this.miniRoad.draw(g, 1, 0, 0);
		this.miniRoad.draw(g, 2 + scrollFrame, 0, 0);
		// driveTime * 100 >> 14 shows hundredths of a unit, so 32768 displays as 200.
		PinballTable.drawNumber(g, (int)(this.driveTime * 100L >> 14), 100000, 128 - (7 * this.miniFont.width - 6), 2, this.miniFont, false, 0, 6, 100);
		updateTrees(g, offsetDelta);
		updateCars(g, offsetDelta);
		int laneOffset = 0;

		// Lane 1 draws frame 6 at 0; lane 0 subtracts the frame's x offset, and lane 2 shifts it
		// by the sheet width left over after offset and frame width.
		if (this.playerLane == 0)
		{
			laneOffset = 0 - this.miniRoad.offsetX[6];
		}

		if (this.playerLane == 2)
		{
			laneOffset =  this.miniRoad.width - this.miniRoad.offsetX[6] - this.miniRoad.frames[6].getWidth();
		}

		this.miniRoad.draw(g, 6, laneOffset, 0);

		// Bit 8 of the clock flips every 256 ms, so frames 7 and 8 blink; during a crash
		// onEventPair(6, 99) runs on every update in the on-half.
		if ((time >> 8 & 1L) == 1L)
		{
			if (this.minigameState == 0)
			{
				this.miniRoad.draw(g, 7, 0, 0);
			}

			if (this.minigameState == 2)
			{
				this.miniRoad.draw(g, 8, 0, 0);
				PinballTable.instance.onEventPair(6, 99);
			}
		}

		return true;
	}

	public final void updateCars(Graphics g, int delta)
	{
		int carXOffset;
		int k = this.carIndex;

		// Walk the cars backwards starting at the current one until it is reached again
		do
		{
			// A car whose delay is 0 or more only counts down; a delay of exactly 0 takes one more
			// update.
			if (this.carDelay[k] < 0)
			{
				this.carSpeed[k] += delta * 3276 >> 14;
				this.carPosition[k] += this.carSpeed[k] * delta >> 14;

				// At the road's end in the player's lane, the car is parked at 16383 so it stays
				// drawn, and the state becomes the crash. Otherwise it restarts at 0 in a new
				// lane, becomes type 1 when randomInt(5) returns 1, and carIndex moves on.
				if (this.carPosition[k] >= 16384)
				{
					if (this.playerLane == this.laneIndex[k])
					{
						this.minigameState = 2;
						this.stateTimer = 0;
						this.carSpeed[k] = 0;
						this.carPosition[k] = 16383;
					}
					else
					{
						this.carSpeed[k] = 0;
						this.carPosition[k] = 0;
						this.laneIndex[k] = MenuScreen.randomInt(3);
						this.carType[k] = MenuScreen.randomInt(5) == 1 ? 1 : 0;
						++this.carIndex;

						if (this.carIndex >= 3)
						{
							this.carIndex = 0;
						}
					}
				}

				long position = this.carPosition[k];
				// Grows from 0 to 32 along the road; the outer lanes also move sideways by 7 plus
				// half of it.
				carXOffset = (int)(32L * position >> 14);
				int drawX = 29;
				int drawY = 21 + carXOffset;
				// Frame index is (pos + pos / 8) * 4 / 16384, e.g. 8192 gives (8192 + 1024) * 4 /
				// 16384 = 2; it is capped at 3, and type 1 cars use frames from 4.
				int parallaxX = (int)((position + (position / 4L >> 1)) * 4L / 16384L);

				switch (this.laneIndex[k])
				{
				case 0:
					drawX -= 7 + (carXOffset >> 1);
					break;

				case 2:
					drawX += 7 + (carXOffset >> 1);
					break;

				default:
					break;
				}

				int frameOffset = this.carType[k] == 0 ? 0 : 4;
				// Positions are worked out on a half-size grid, shifted by (8, 20) and doubled for
				// drawing.
				this.miniCars.draw(g, frameOffset + Math.min(parallaxX, 3), (drawX - 8) * 2, (drawY - 20) * 2);
			}
			else
			{
				this.carDelay[k] -= delta;
			}

			if (--k < 0)
			{
				k = 2;
			}
		}
		while (k != this.carIndex);
	}

	public final void updateTrees(Graphics g, int delta)
	{
		for (int i = 0; i < this.treeSpeed.length; ++i)
		{
			// Trees speed up by 1638 per unit of delta and restart at 0 with no speed once they
			// reach 16384.
			this.treeSpeed[i] += delta * 1638 >> 14;
			this.treePos[i] += this.treeSpeed[i] * delta >> 14;

			if (this.treePos[i] >= 16384)
			{
				this.treePos[i] = 0;
				this.treeSpeed[i] = 0;
			}

			int treeX = (int)(24L * this.treePos[i] >> 14);
			// Same frame mapping as the cars but with the tree sheet's frame count, capped at its
			// last frame; tree 0 moves left from x 19 and tree 1 right from 42 as they descend.
			int parallaxX = (this.treePos[i] + (this.treePos[i] / this.miniTree.frameCount >> 1)) * this.miniTree.frameCount / 16384;
			int yPos = 22 + treeX;
			int xPos = i == 0 ? 19 - treeX : 42 + treeX;
			this.miniTree.draw(g, Math.min(parallaxX, this.miniTree.frameCount - 1), (xPos - 4) * 2, (yPos - 18) * 2);
		}
	}
}
