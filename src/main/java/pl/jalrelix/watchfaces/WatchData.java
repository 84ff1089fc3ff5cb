/*
 * Static tables of face names, grouped by category index, which the picker reads to build its
 * thumbnail strips; each name also prefixes that face's preview asset. The remaining arrays list
 * faces by style or hold one entry per category, in the same category order.
 */
package pl.jalrelix.watchfaces;

public class WatchData {

    /**
     * Category order matches the picker buttons: 0 Christmas, 1 New Year, 2 Valentine. Each
     * category holds 15 names; the trailing comma after the last name is allowed by Java and adds
     * no element.
     */
    public static final String[][] categoriesItems = new String[][]{{"snowman", "gift", "tree", "santa",
            "bell", "xmas1", "xmas2", "xmas3", "xmas4", "xmas5", "xmas6", "xmas7",
            "xmas8", "xmas9", "xmas10"}, {"new1", "new2", "new3", "new4", "new5",
            "new6", "new7", "new8", "new9", "new10", "new11", "new12", "new13", "new14",
            "new15",}, {"valentines1", "valentines2", "valentines3", "valentines4",
            "valentines5", "valentines6", "valentines7", "valentines8",
            "valentines9", "valentines10", "valentines11", "valentines12",
            "valentines13", "valentines14", "valentines15",}};

    // analog clock face
    public static final String analogClocks[] = new String[]{"snowman",
            "gift", "tree", "santa", "bell", "xmas1", "xmas2", "xmas3",
            "xmas4", "xmas5", "new1", "new2", "new3", "new4", "new5", "new6",
            "new7", "new8", "new9", "new10", "valentines1", "valentines2",
            "valentines3", "valentines4", "valentines5", "valentines6", "valentines7",
            "valentines8", "valentines9", "valentines10"};

    // analog clock with numbers on ambient
    public static final String analogAmbientNumbers[] = new String[]{"bell",
            "gift", "santa", "snowman", "tree", "new6", "new7", "new8", "new9",
            "new10", "valentines1", "valentines2", "valentines3", "valentines4",
            "valentines5"};

    // digital faces with black font
    public static final String digitalBlackFont[] = new String[]{"xmas6",
            "xmas8", "xmas9", "new12", "new15", "valentines12", "valentines13",
            "valentines15"};

    // particle names per category
    public static final String[][] particlesNames = new String[][]{
            {"snow"},
            {"new1", "new2", "new3"},
            {}};

    /**
     * One pair of floats per category, in category order.
     */
    public static final float[][] particleSizes = new float[][]{
            {0.2f, 0.6f},
            {1f, 1f}, {1f, 1f}};

    /**
     * One value per category, in category order.
     */
    public static final int[] particleSpeed = new int[]{4, 6, 5};

    /**
     * One list of integers per category, in category order.
     */
    public static final int[][] showParticle = new int[][]{
            {0, 1, 2, 10, 11, 14},
            {3, 4, 5, 6, 7, 11, 12, 13},
            {1, 9}};

    // faces whose particles spawn from the screen center
    public static final String[] particleSpawnFromCenter = new String[]{"valentines10"};

}
