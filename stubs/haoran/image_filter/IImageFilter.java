// Stand-in for the haoran image filter library (not served by any registry).
// The filter interface.
package haoran.image_filter;

public interface IImageFilter {
	Image process(Image imageIn);
}
