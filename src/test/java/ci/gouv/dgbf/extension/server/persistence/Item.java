/*
 * Test JPA entity with a string identifier, a code, a name, a status stored as text, and an
 * optional amount and category. The persistence tests and the dynamic query tests use it.
 */
package ci.gouv.dgbf.extension.server.persistence;

import ci.gouv.dgbf.extension.core.segregation.Identifiable;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity @Getter @Setter @NoArgsConstructor
public class Item implements Identifiable {

	@Id String identifier;
	String code,name;
	/**
	 * EnumType.STRING stores the constant's name, so reordering the Status constants does not
	 * change stored values.
	 */
	@Enumerated(EnumType.STRING) Status status;
	Long amount;
	@ManyToOne Category category;

	/**
	 * Leaves status, amount and category null for the tests to fill in.
	 */
	public Item(String identifier,String code,String name) {
		this.identifier = identifier;
		this.code = code;
		this.name = name;
	}

	public enum Status {
		CREATED,VALIDATED
	}
}
