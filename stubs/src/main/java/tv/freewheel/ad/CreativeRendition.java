/*
 * Stand-in for the FreeWheel Android SDK (tv.freewheel.*), written for this project so its
 * FreeWheel plugin can run; it is not the FreeWheel library. See tv.freewheel.ad.AdContext for
 * the ad request and response formats it uses.
 */
package tv.freewheel.ad;

import tv.freewheel.ad.interfaces.ICreativeRendition;

/** Stand-in: the creative of an ad as the response gives it. */
class CreativeRendition implements ICreativeRendition {
    private final int id;
    private final int width;
    private final int height;
    final String url;

    CreativeRendition(int id, int width, int height, String url) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.url = url;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
