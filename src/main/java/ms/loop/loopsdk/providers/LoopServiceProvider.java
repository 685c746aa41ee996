package ms.loop.loopsdk.providers;

/**
 * The common base of the SDK's providers.
 */
public class LoopServiceProvider {
}
