/**
 * Holds a constant table of nine integer pairs, shared through the interface.
 */
interface TileConfig {
    static final int[][] sizeTable = {
        {10, 4},
       	{8, 4},
        {8, 8},
        {5, 8},
        {3, 8},
        {8, 8},
        {0, 0},
        {8, 8},
        {20, 20}
    };
}
