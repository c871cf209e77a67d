package uk.ac.ox.well.t2d.async.io.working;

import uk.ac.ox.well.t2d.async.processors.CollectionSerializer;

/**
 * Turns a file writer's result, the list of paths it wrote, into one bucket per path.
 */
public class FileWriteResultUnpacker extends CollectionSerializer {
}
