/*
 * Builds the shared WebView provider factory once, during class initialization. It wraps a
 * reflection-loaded invocation handler in a proxy inside VersionedFactory. If the class is absent,
 * it uses FallbackFactory instead. Any other reflection error throws, which makes class
 * initialization fail.
 */
package app.webview.factory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

import app.webview.reflection.ProxyReflector;

public abstract class ProviderFactoryHolder {
  public static final WebViewFactoryBoundary factory;

  static {
    WebViewFactoryBoundary created;
    try {
      InvocationHandler handler = ProxyReflector.loadProviderFactoryHandler();
      created = new VersionedFactory(18,
        (WebViewProviderFactoryBoundaryInterface) ProxyReflector.createProxy(
          WebViewProviderFactoryBoundaryInterface.class,
          handler));
    } catch (ClassNotFoundException e) {
      created = new FallbackFactory();
    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
    factory = created;
  }
}
