/*
 * Test JPA entity with a string identifier, which Item references through a many-to-one link.
 */
package ci.gouv.dgbf.extension.server.persistence;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@Entity @NoArgsConstructor @AllArgsConstructor
public class Category {

	@Id String identifier;
	String name;
}
