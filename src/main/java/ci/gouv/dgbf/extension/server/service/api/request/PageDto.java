/*
 * Paging bounds: the index of the first result and the page size, either of which may be null.
 */
package ci.gouv.dgbf.extension.server.service.api.request;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class PageDto {

	Integer first,size;
}
