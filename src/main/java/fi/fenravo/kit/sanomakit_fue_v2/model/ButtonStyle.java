/*
 * Holds a button background as an asset name or a list of colors, plus corner radius and
 * elevation, and turns the color list into a plain int array.
 */
package fi.fenravo.kit.sanomakit_fue_v2.model;

import java.util.List;

public class ButtonStyle {
    private String backgroundAsset;
    private List<ColorCode> backgroundColors;
    private int cornerRadius;
    private float elevation;

    public String getBackgroundAsset() {
        return backgroundAsset;
    }

    public void setBackgroundAsset(String backgroundAsset) {
        this.backgroundAsset = backgroundAsset;
    }

    public List<ColorCode> getBackgroundColors() {
        return backgroundColors;
    }

    public void setBackgroundColors(List<ColorCode> backgroundColors) {
        this.backgroundColors = backgroundColors;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public float getElevation() {
        return elevation;
    }

    public void setElevation(float elevation) {
        this.elevation = elevation;
    }

    /**
     * Builds the array in list order from each ColorCode's int value, so two colors give a
     * two-element array; a null list gives an empty array, and every element must be non-null.
     */
    public int[] getBackgroundColorsArray() {
        if (backgroundColors == null) {
            return new int[0];
        }
        int[] array = new int[backgroundColors.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = backgroundColors.get(i).toInt();
        }
        return array;
    }
}
