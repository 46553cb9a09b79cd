/*
 * Starts the Spring Boot program and registers the interfaces in every mapper package under
 * com.drarenor.athenai as MyBatis mappers.
 */
package com.drarenor.athenai;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@MapperScan("com.drarenor.athenai.**.mapper")
public class AthenaiApplication {

    public static void main(String[] args) {
        SpringApplication.run(AthenaiApplication.class, args);
    }
}
