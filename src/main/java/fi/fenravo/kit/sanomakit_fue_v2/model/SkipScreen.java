/*
 * Mutable holder for a background color, a logo image string and a list of carousel pages, each
 * null until its setter runs.
 */
package fi.fenravo.kit.sanomakit_fue_v2.model;

import java.util.List;

public class SkipScreen {
    private ColorCode backgroundColor;
    private String logoImage;
    /**
     * The list is kept by reference, so edits to it after setCarousel show here.
     */
    private List<CarouselPage> carousel;

    public ColorCode getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(ColorCode backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getLogoImage() {
        return logoImage;
    }

    public void setLogoImage(String logoImage) {
        this.logoImage = logoImage;
    }

    public List<CarouselPage> getCarousel() {
        return carousel;
    }

    public void setCarousel(List<CarouselPage> carousel) {
        this.carousel = carousel;
    }
}
