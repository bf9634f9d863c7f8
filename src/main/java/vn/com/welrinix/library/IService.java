package vn.com.welrinix.library;

/**
 * Marks a class that can be registered in a Builder and resolved from EngineContext.
 */
public interface IService {
}
