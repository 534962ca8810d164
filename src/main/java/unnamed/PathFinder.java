/*
 * Finds a route on a width by height grid with A*: four-way moves of cost 1, a Manhattan-distance
 * estimate, and a binary min-heap in heap[1..heapSize] ordered by f. Each PathNode keeps its
 * heapIndex so a cheaper route can sift it up in place. A flags byte per cell marks open (0x80)
 * and closed (0x40) cells; a cell is blocked when layer 1 of the shared map holds 1. findPath runs
 * the search, turns the parent chain into a CommandList of {y, x} pairs, then clears nodes, flags
 * and heap for the next call.
 */
package unnamed;

import dream.GameState;

public final class PathFinder
{
    private CommandList path;
    private PathNode[][] nodes;
    private byte[][] flags;
    private PathNode startNode;
    private PathNode endNode;
    private int iterations;
    private byte width;
    private byte height;
    private PathNode[] heap;
    private int heapSize;
    
	public PathFinder(final byte gridWidth, final byte gridHeight)
    {
        super();
        width = gridWidth;
        height = gridHeight;
        startNode = new PathNode((byte)0, (byte)0, (byte)0, (byte)0);
        endNode = new PathNode((byte)0, (byte)0, (byte)0, (byte)0);
        // Slot 0 is never used, so the heap needs one slot past the cell count.
        heap = new PathNode[width * height + 1];
        nodes = new PathNode[width][height];
        flags = new byte[width][height];
    }
    
    // Creates a node, pushes it onto the binary min-heap (ordered by f) and marks it as open.
    private void openNode(final byte xCoord, final byte yCoord, final byte distance, final PathNode parentNode){

        // h is the Manhattan distance to the goal: a cell at (1,0) with the goal at (3,2) gets h =
        // 2 + 2 = 4.
        nodes[xCoord][yCoord] = new PathNode(xCoord, yCoord, distance, (byte)(1 * (Math.abs(endNode.x - xCoord) + Math.abs(endNode.y - yCoord))));
        nodes[xCoord][yCoord].parent = parentNode;
        final PathNode node = nodes[xCoord][yCoord];
        // Once heapSize reaches the last slot, the node is recorded and flagged open but not
        // pushed.
        if (heapSize != heap.length - 1 && node != null){
                heapSize++;
                int index = heapSize;
                // Sift-up: parents with a larger f move down one level, updating their heapIndex,
                // until the new node's slot is found.
                while (index > 1 && node.f < heap[index >> 1].f){
                    heap[index >> 1].heapIndex = index;
                    heap[index] = heap[index >> 1];
                    index >>= 1;
                }
                heap[index] = node;
                heap[index].heapIndex = index;
            }
        flags[xCoord][yCoord] |= -128;
    }
    
    // A* search over the map grid; stops after maxIterations expansions.
	public final CommandList findPath(final int targetRow, final int targetCol,final int currentRow, final int currentCol, final int maxIterations){
		// The first coordinate pair sets the start node and the second pair the goal that
		// expansion is compared against.
		startNode.y = (byte) targetRow;
        startNode.x = (byte) targetCol;
        endNode.y = (byte) currentRow;
        endNode.x = (byte) currentCol;
        final byte maxX = width;
        final byte maxY = height;
        heapSize = 0;
        openNode(startNode.y, startNode.x, (byte)0, null);
        byte nextX = 0;
        byte nextY = 0;
        iterations = 0;
        PathNode result;
        while (true){
            
            if (heapSize == 0){
                result = null;
                break;
            }
            PathNode current;
            if (heapSize != 0){
                // Pop the minimum: the last node moves to the root and sinks, swapping with its
                // smaller child until no child has a lower f.
                PathNode top = heap[1];
                heap[heapSize].heapIndex = 1;
                heap[1] = heap[heapSize];
                heap[heapSize] = null;
                --heapSize;
                int index = 1;
                for (int child = index << 1; child <= heapSize; child = index << 1){
                    int smaller = child;
                    if (child != heapSize && heap[child].f > heap[child + 1].f) smaller = child + 1;
                    if (heap[index].f <= heap[smaller].f) break;
                    PathNode swapped = heap[index];
                    heap[smaller].heapIndex = index;
                    heap[index] = heap[smaller];
                    swapped.heapIndex = smaller;
                    heap[smaller] = swapped;
                    index = smaller;
                }
                current = top;
            }
            else current = null;
            flags[current.x][current.y] |= -128;
            // The expanded cell leaves nodes; its closed bit, set after the neighbour loop, keeps
            // it from being reopened.
            nodes[current.x][current.y] = null;
            if (current.x == endNode.x && current.y == endNode.y){
                result = current;
                break;
            }
            final byte currentX = current.x;
            final byte currentY = current.y;
            // Neighbours are tried from 3 down to 0: x+1, y+1, y-1, x-1; a direction off the grid
            // just decrements and moves on.
            int direction = 3;
            while (direction >= 0){
                switch(direction)
                {
                case 0:
                    nextX = (byte)(currentX - 1);
                    if(nextX >= 0){
                        nextY = currentY;
                        break;
                    }
                    direction--;
                    continue;
                case 1:
                    nextY = (byte)(currentY - 1);
                    if(nextY >= 0){
                        nextX = currentX;
                        break;
                    }
                    direction--;
                    continue;
                case 2:
                    nextY = (byte)(currentY + 1);
                    if(nextY < maxY){
                        nextX = currentX;
                        break;
                    }
                    direction--;
                    continue;
                case 3:
                    nextX = (byte)(currentX + 1);
                    if(nextX < maxX){
                        nextY = currentY;
                        break;
                    }
                    direction--;
                    continue;
                default:
                    break;
                }
                
                final short walkable;
                if(GameState.map.tileMap.getMapTile(1, nextX, nextY) == 1)
                    walkable = 0;
                else
                    walkable = 1;
                if ((walkable != 0) && (flags[nextX][nextY] & 0x40) == 0)
                {
                    // A cell not yet opened gets cost g+1 with the current node as parent; an open
                    // one is only updated if this route is cheaper.
                    if ((flags[nextX][nextY] & -128) == 0){
                        openNode(nextX, nextY, (byte)(current.g + walkable), current);
                    }
                    else {
                        final byte newCost = (byte)(current.g + walkable);
                        // Decrease-key: g, f and parent are rewritten and the node sifts up from
                        // its recorded heapIndex, since a lower f can only move it toward the
                        // root.
                        if (nodes[nextX][nextY].g > newCost){
                            nodes[nextX][nextY].g = newCost;
                        	nodes[nextX][nextY].f = (byte)(nodes[nextX][nextY].g + nodes[nextX][nextY].h);
                        	nodes[nextX][nextY].parent = current;
                            int index = nodes[nextX][nextY].heapIndex;
                            if (index <= heapSize){
                                while (index > 1 && heap[index].f < heap[index >> 1].f){
                                    final PathNode swapped = heap[index];
                                    heap[index >> 1].heapIndex = index;
                                    heap[index] = heap[index >> 1];
                                    swapped.heapIndex = index >> 1;
                                    heap[index >> 1] = swapped;
                                    index >>= 1;
                                }
                            }
                        }
                    }
                    --direction;
                }
                else
                    --direction;
            }
            flags[current.x][current.y] |= 64;
            // After maxIterations expansions the search gives up and returns a partial path ending
            // at the node just expanded.
            if (++iterations >= maxIterations){
                result = current;
                break;
            }
        }
        
        // No route gives null, once the search state below is cleared.
        path = result == null ? null : new CommandList();
        PathNode step = result;
        // The walk stops at the node without a parent, so the start cell is left out and the list
        // runs from the result back to the cell next to the start.
        while (step != null && step.parent != null){
            path.add(new int[]{step.y, step.x});
            step = step.parent;
        }
        for(int i = 0; i < width; ++i){
            for (int j = 0; j < height; ++j){
                nodes[i][j] = null;
                // Only bit 0 of each flag survives the reset; the open and closed bits this search
                // set are cleared.
                flags[i][j] &= 1;
            }
        }
        int i = 0;
        while (i < heap.length){
            heap[i] = null;
            ++i;
        }
        return path;
    }
}
