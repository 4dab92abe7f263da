/*
 * Holds a graph of waypoint nodes read from a data stream and answers movement queries over it.
 * The constructor fills three parallel static arrays indexed by node, and every query reads them,
 * so it must run before any query; release drops them. Each node packs up to four neighbour
 * indices into one int, one per byte, and a neighbour value of 0 means no link, which is why entry
 * 0 is never read from the stream. neighbourOf maps directions 0 to 3 onto those bytes. The other
 * queries step along links to find off-screen, random, closest or farthest nodes, judged against
 * the scroll position or against the hero or vehicle.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class NodeGrid
{
	public static short[] xCoords;
	public static short[] yCoords;
	// Each entry packs four neighbour node indices, one per byte
	private static int[] packedNeighbours;
	/**
	 * Shared scratch list of up to four candidate neighbours for randomNeighbour; each call
	 * overwrites it.
	 */
	private static byte[] neighbourBuffer = new byte[4];
	
	/**
	 * Although this is a constructor, it replaces the class-wide static arrays, so the most
	 * recently built grid is the one every static method sees.
	 */
	public NodeGrid(final int count, final DataInputStream input) throws IOException {
		NodeGrid.xCoords = new short[count];
		NodeGrid.yCoords = new short[count];
		NodeGrid.packedNeighbours = new int[count];
		// Starts at 1 and leaves node 0 at coordinates (0,0) with no links; each record is x, y,
		// then the packed neighbour int.
		for (int i = 1; i < count; ++i) {
			NodeGrid.xCoords[i] = Geometry.readShort(input);
			NodeGrid.yCoords[i] = Geometry.readShort(input);
			NodeGrid.packedNeighbours[i] = input.readInt();
		}
	}
	
	/**
	 * After this, every query fails until a new grid is constructed.
	 */
	public static final void release() {
		NodeGrid.xCoords = null;
		NodeGrid.yCoords = null;
		NodeGrid.packedNeighbours = null;
	}
	
	// Follows the given direction until a node outside the visible area (or none) is reached
	public static final byte nextStep(final int startNode, final byte startDirection) {
		byte result = neighbourOf(startNode, startDirection);
		// The visible area is widened by 10 on every side. The walk ends either off that area or
		// on 0, when a node has no link in this direction, and 0 is then returned as no result.
		while (result != 0 && NodeGrid.xCoords[result] >= GameLevel.scrollX - 10 && NodeGrid.xCoords[result] <= GameLevel.scrollX + GameScreen.screenWidth + 10 && NodeGrid.yCoords[result] >= GameLevel.scrollY - 10 && NodeGrid.yCoords[result] <= GameLevel.scrollY + GameScreen.screenHeight + 10) {
			result = neighbourOf(result, startDirection);
		}
		return result;
	}
	
	/**
	 * Starts from the node held in enemy.kind, tries direction 2 first and only falls back to
	 * direction 3 when direction 2 yields 0.
	 */
	public static final byte pickStep(final Enemy enemy) {
		byte pick;
		if ((pick = nextStep(enemy.kind, (byte)2)) != 0) {
			return pick;
		}
		return nextStep(enemy.kind, (byte)3);
	}
	
	// With filterOnScreen set, only nodes outside the visible area are considered; falls back to all nodes
	public static final byte nearestNode(final int x, final int y, final boolean filterOnScreen) {
		// Nodes 10000 or more away are never chosen, and strict comparison keeps the lower index
		// on ties.
		int minDist = 10000;
		byte bestNode = 0;
		for (byte i = 1; i < NodeGrid.xCoords.length; ++i) {
			int dist;
			if ((dist = Geometry.distance(x, NodeGrid.xCoords[i], y, NodeGrid.yCoords[i])) < minDist) {
				// On-screen nodes are skipped without lowering minDist, so a farther off-screen
				// node can still win.
				if (filterOnScreen) {
					if (NodeGrid.xCoords[i] >= GameLevel.scrollX - 10 && NodeGrid.xCoords[i] <= GameLevel.scrollX + GameScreen.screenWidth + 10 && NodeGrid.yCoords[i] >= GameLevel.scrollY - 10 && NodeGrid.yCoords[i] <= GameLevel.scrollY + GameScreen.screenHeight + 10) {
						continue;
					}
					minDist = dist;
					bestNode = i;
				}
				else {
					minDist = dist;
					bestNode = i;
				}
			}
		}
		// When every candidate was on screen, the search is repeated without the filter.
		if (filterOnScreen && bestNode == 0) {
			return nearestNode(x, y, false);
		}
		return bestNode;
	}
	
	/**
	 * For a packed value 0x0A0B0C0D, direction 0 gives 0x0A, any other direction not 2 or 3 gives
	 * 0x0B, 2 gives 0x0C and 3 gives 0x0D.
	 */
	public static final byte neighbourOf(final int node, final byte direction) {
		if (direction == 2) {
			return getPackedByte1(node);
		}
		if (direction == 3) {
			return getPackedByte0(node);
		}
		if (direction == 0) {
			return getPackedByte3(node);
		}
		return getPackedByte2(node);
	}
	
	// Picks a random neighbour, avoiding the one opposite to excludeDirection unless it is the only one
	public static final byte randomNeighbour(final int node, final byte excludeDirection) {
		byte neighbourCount = 0;
		byte lastFound = 0;
		byte neighbour;
		// Each byte is paired with its opposite direction: byte 1 (direction 2) is held back when
		// excludeDirection is 3, byte 0 (direction 3) when it is 2, byte 3 (direction 0) when it
		// is 1, and byte 2 when it is 0.
		if ((neighbour = getPackedByte1(node)) != 0) {
			if (excludeDirection == 3) {
				lastFound = neighbour;
			}
			else {
				NodeGrid.neighbourBuffer[neighbourCount++] = neighbour;
			}
		}
		if ((neighbour = getPackedByte0(node)) != 0) {
			if (excludeDirection == 2) {
				lastFound = neighbour;
			}
			else {
				NodeGrid.neighbourBuffer[neighbourCount++] = neighbour;
			}
		}
		if ((neighbour = getPackedByte3(node)) != 0) {
			if (excludeDirection == 1) {
				lastFound = neighbour;
			}
			else {
				NodeGrid.neighbourBuffer[neighbourCount++] = neighbour;
			}
		}
		if ((neighbour = getPackedByte2(node)) != 0) {
			if (excludeDirection == 0) {
				lastFound = neighbour;
			}
			else {
				NodeGrid.neighbourBuffer[neighbourCount++] = neighbour;
			}
		}
		if (neighbourCount != 0) {
			final int raw = GameScreen.random.nextInt();
			// The remainder is negated when negative, e.g. raw -7 with 3 candidates gives -1, then
			// index 1. Only if nothing else was found is the held-back neighbour returned, or 0.
			return NodeGrid.neighbourBuffer[(raw % neighbourCount < 0) ? (raw % neighbourCount * -1) : (raw % neighbourCount)];
		}
		return lastFound;
	}
	
	/**
	 * Returns 0 unless some neighbour is strictly closer to the target than the node itself.
	 */
	public static final byte closestNeighbour(final int node) {
		final GameObject target = (GameLevel.hero != null) ? GameLevel.hero : GameLevel.vehicle;
		byte bestNeighbour = 0;
		int bestDist = Geometry.distance(target.posX, NodeGrid.xCoords[node], target.posY, NodeGrid.yCoords[node]);
		byte neighbour;
		if ((neighbour = getPackedByte1(node)) != 0) {
			final int dist = Geometry.distance(target.posX, NodeGrid.xCoords[neighbour], target.posY, NodeGrid.yCoords[neighbour]);
			if (dist < bestDist) {
				bestDist = dist;
				bestNeighbour = neighbour;
			}
		}
		if ((neighbour = getPackedByte0(node)) != 0) {
			final int dist = Geometry.distance(target.posX, NodeGrid.xCoords[neighbour], target.posY, NodeGrid.yCoords[neighbour]);
			if (dist < bestDist) {
				bestDist = dist;
				bestNeighbour = neighbour;
			}
		}
		if ((neighbour = getPackedByte3(node)) != 0) {
			final int dist = Geometry.distance(target.posX, NodeGrid.xCoords[neighbour], target.posY, NodeGrid.yCoords[neighbour]);
			if (dist < bestDist) {
				bestDist = dist;
				bestNeighbour = neighbour;
			}
		}
		if ((neighbour = getPackedByte2(node)) != 0) {
			final int dist = Geometry.distance(target.posX, NodeGrid.xCoords[neighbour], target.posY, NodeGrid.yCoords[neighbour]);
			if (dist < bestDist) {
				bestNeighbour = neighbour;
			}
		}
		return bestNeighbour;
	}
	
	/**
	 * Starts from the first linked neighbour and replaces it only on a strictly greater distance,
	 * so ties keep the earlier byte; returns 0 when the node has no links.
	 */
	public static final byte farthestNeighbour(final int node) {
		final GameObject target = (GameLevel.hero != null) ? GameLevel.hero : GameLevel.vehicle;
		byte bestNeighbour = 0;
		int bestDist = 0;
		byte neighbour;
		if ((neighbour = getPackedByte1(node)) != 0) {
			bestDist = Geometry.distance(target.posX, NodeGrid.xCoords[neighbour], target.posY, NodeGrid.yCoords[neighbour]);
			bestNeighbour = neighbour;
		}
		if ((neighbour = getPackedByte0(node)) != 0) {
			final int dist = Geometry.distance(target.posX, NodeGrid.xCoords[neighbour], target.posY, NodeGrid.yCoords[neighbour]);
			if (dist > bestDist) {
				bestDist = dist;
				bestNeighbour = neighbour;
			}
		}
		if ((neighbour = getPackedByte3(node)) != 0) {
			final int dist = Geometry.distance(target.posX, NodeGrid.xCoords[neighbour], target.posY, NodeGrid.yCoords[neighbour]);
			if (dist > bestDist) {
				bestDist = dist;
				bestNeighbour = neighbour;
			}
		}
		if ((neighbour = getPackedByte2(node)) != 0) {
			final int dist = Geometry.distance(target.posX, NodeGrid.xCoords[neighbour], target.posY, NodeGrid.yCoords[neighbour]);
			if (dist > bestDist) {
				bestNeighbour = neighbour;
			}
		}
		return bestNeighbour;
	}
	
	/**
	 * The final mask clears the sign bits that the arithmetic shift copies in when the top byte is
	 * 0x80 or more.
	 */
	public static final byte getPackedByte3(final int node) {
		return (byte)((NodeGrid.packedNeighbours[node] & 0xFF000000) >> 24 & 0xFF);
	}
	
	public static final byte getPackedByte2(final int node) {
		return (byte)((NodeGrid.packedNeighbours[node] & 0xFF0000) >> 16 & 0xFF);
	}
	
	public static final byte getPackedByte1(final int node) {
		return (byte)((NodeGrid.packedNeighbours[node] & 0xFF00) >> 8 & 0xFF);
	}
	
	public static final byte getPackedByte0(final int node) {
		return (byte)(NodeGrid.packedNeighbours[node] & 0xFF);
	}
}
