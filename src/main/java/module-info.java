/**
 * Declares the update module and its dependencies; it exports four packages, leaving the _internal
 * package with the host selector unexported.
 */
module com.calnolio.lnswmgr_update {
	requires com.calnolio.program;
	requires com.calnolio.file;
	requires com.calnolio.base;
	requires com.calnolio.http;
	requires SingleInstance;
	requires annotations;
	requires jdk.unsupported;
	requires org.apache.logging.log4j.core;
	requires org.apache.logging.log4j;

	exports com.calnolio.lnswmgr_update;
	exports com.calnolio.lnswmgr_update.progress;
	exports com.calnolio.lnswmgr_update.util;
	exports com.calnolio.lnswmgr_update.cleanup;
}
