/** An example startup module of a caller of the EVBENIA runtime. */
module de.evbenia.example {
	requires de.evbenia.runtime;
	// Registers EchoModule so the runtime can load it as a startup service.
	provides de.evbenia.runtime.IStartupService with de.evbenia.example.EchoModule;
}
