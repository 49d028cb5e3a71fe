/*
 * Serializable holder for a file's name and original filename, either built empty and filled
 * through setters or built directly with the two-argument constructor. It carries no file content.
 */
package io.norveno.tenant.presentation.dto;

import java.io.Serializable;

/**
 * Modelo de dados para tratar arquivos binarios.
 *
 */
public class MultipartFileDto implements Serializable {

	/**
	 * A fixed version id, so serialized forms stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 2546574771632443656L;

	private String name;
	private String originalFilename;

	public MultipartFileDto() {
		super();
	}

	public MultipartFileDto(String name, String originalFilename) {
		super();
		this.name = name;
		this.originalFilename = originalFilename;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setOriginalFilename(String originalFilename) {
		this.originalFilename = originalFilename;
	}

	public String getOriginalFilename() {
		return originalFilename;
	}

}
