/*
 * Publishes randomly generated double values to Kafka for every camera, using the Avro schemas
 * built from each camera's local dictionaries. For each camera it fills a GenericRecordManager
 * with ten timestamped rounds of values, splits each topic's records into batches of at most 50,
 * and schedules each batch for publishing through the proxy. Only topics already in the broker's
 * topic list, fetched once at startup, get published. The next camera starts only after every
 * batch for the current camera has finished.
 */
package org.galvirio.ccs.camera.kafka.avro;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.galvirio.ccs.camera.Camera;
import org.galvirio.ccs.utilities.scheduler.Scheduler;

public class PublishSchemaRecords {
        
    /**
     * One scheduler is shared by the batches of every camera, and it is shut down only after the
     * last camera's futures complete.
     */
    private static final Scheduler scheduler = new Scheduler("abc", 10);
    
    public static void main (String[]args) throws Exception {
        KafkaProxyBridge proxy = new KafkaProxyBridge();
        proxy.init();
        List<String> allTopics = proxy.listTopics();
        
        Random r = new Random();
        for ( Camera c : Camera.values()) {
            
            AvroSchemaMapper mapper = new AvroSchemaMapper(c);
            mapper.buildSchemasForLocalDictionaries();
            GenericRecordManager recordManager = new GenericRecordManager(mapper);
            // Each round reads one timestamp and adds at most one value for each path whose field
            // type is "double". Paths of any other type get no values.
            for ( int i =0; i < 10; ++i ) {
                long timestamp = System.currentTimeMillis();
                for ( String path : mapper.getAvailablePaths()) {
                    String type = mapper.getTopicFieldForPath(path).getType();
                    
                    if ( type.equals("double")) {
                        recordManager.addKeyValueForPath(path, r.nextDouble(), timestamp);
                    }
                }         
            }   
            
            List<ScheduledFuture> futures = new ArrayList<>();
            for ( Topic t : recordManager.getTopicsWithData() ) {
                // Topics missing from the startup listing are skipped rather than created here.
                if ( !allTopics.contains(t.getFullName()) )  {
                    continue;
                }

                Schema schema = mapper.getSchemaForTopic(t);
                List<GenericRecord> l = null;
                for ( GenericRecord gr : recordManager.getRecordsForTopic(t) ) {
                    if ( l == null ) {
                        l = new ArrayList<GenericRecord>();
                    }
                    l.add(gr);
                    // Batching example: 120 records for a topic give two scheduled batches of 50,
                    // and the remaining 20 are sent after the loop.
                    if ( l.size() == 50 ) {
                        // The task captures this snapshot. l is then reset so the next record
                        // starts a new batch.
                        List<GenericRecord> tmpList = new ArrayList<>(l);
                        // With zero delay, each batch runs as soon as a scheduler thread is free,
                        // so batches can publish concurrently.
                        futures.add(scheduler.schedule(() -> {
                            proxy.publishRecordsForSchema(schema, tmpList);
                        },0,TimeUnit.MILLISECONDS));
                        l = null;
                    }
                }
                if ( l != null ) {
                    List<GenericRecord> tmpList = new ArrayList<>(l);
                    futures.add(scheduler.schedule(() -> {
                        proxy.publishRecordsForSchema(schema, tmpList);
                    },0,TimeUnit.MILLISECONDS));
                }
            }
            for ( ScheduledFuture f : futures ) {
                // get() blocks and rethrows any publishing failure as an ExecutionException, which
                // ends main.
                f.get();
            }
        }
        
        scheduler.shutdown();
    }
}
