/**
 * Declares the runtime module; its `uses` clause lets `ServiceLoader` find `IStartupService`
 * providers for `Main`.
 */
module de.evbenia.runtime {
	exports de.evbenia.runtime;
	uses de.evbenia.runtime.IStartupService;
}
