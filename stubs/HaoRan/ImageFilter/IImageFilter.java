// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// The filter interface.
package HaoRan.ImageFilter;

public interface IImageFilter {
	Image process(Image imageIn);
}
