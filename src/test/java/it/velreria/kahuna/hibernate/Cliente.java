package it.velreria.kahuna.hibernate;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A test entity for the Hibernate session factories of the tests.
 */
@Entity
public class Cliente {

	@Id
	@GeneratedValue
	private Long id;
	private String nome;
	private String cognome;

	public Cliente() {
	}

	public Cliente(String nome, String cognome) {
		this.nome = nome;
		this.cognome = cognome;
	}

	public String getNome() {
		return nome;
	}
}
