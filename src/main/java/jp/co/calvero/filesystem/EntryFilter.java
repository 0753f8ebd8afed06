package jp.co.calvero.filesystem;

/**
 * A SCSI transport: it carries out one command on one of its logical units.
 */
public interface EntryFilter {
	/**
	 * The number of logical units.
	 */
	int getLunCount();

	/**
	 * Runs the command on the unit in b.lun and stores its status (0 good, 2 check
	 * condition with fixed-format sense) and the number of data bytes moved in b.transferredLength.
	 * Returns false when the transport itself failed.
	 */
	boolean accept(CommandBlock b);
}
