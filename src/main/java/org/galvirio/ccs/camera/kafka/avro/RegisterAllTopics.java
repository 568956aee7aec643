/*
 * Registers with Kafka every topic from each camera's schema mapper that was not in the broker's
 * topic list, which is read once before the loop.
 */
package org.galvirio.ccs.camera.kafka.avro;

import java.util.List;

import org.galvirio.ccs.camera.Camera;

public class RegisterAllTopics {
    
    public static void main (String[]args) throws Exception {
        KafkaProxyBridge proxy = new KafkaProxyBridge();
        proxy.init();
        List<String> allTopics = proxy.listTopics();        
        for ( Camera c : Camera.values()) {
            AvroSchemaMapper mapper = new AvroSchemaMapper(c);
            mapper.buildSchemasForLocalDictionaries();
            for ( Topic t : mapper.getAllTopicsMap().values() ) {
                // Topics already listed are skipped, so they are never registered a second time.
                if ( allTopics.contains(t.getFullName())) {
                    continue;
                }
                proxy.registerKafkaTopic(t);
            }
        }        
    }
}
